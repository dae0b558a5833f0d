/*
 * Writes an export grid as a binary cell stream into a scratch file, then renames that file over
 * the target path. OnBeginSave opens the scratch file and writes a three-value header whose cell
 * count starts at zero. OnBeginCell then appends one fixed-order record for each non-null cell and
 * counts it. OnEndSave commits, seeks back to rewrite the first two header values with the real
 * count, closes, and moves the file into place. The channel, buffer and count are shared across
 * these calls, so they must run in that order. Dispose and ProcessError remove leftover files.
 */
package com.gallarel.olap.export;

import com.gallarel.olap.data.LogManager;
import com.gallarel.olap.data.Utility;
import com.gallarel.olap.data.io.FileSystemHelper;
import com.gallarel.olap.data.io.StreamHelper;
import com.gallarel.olap.model.OlapField;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class BinaryExporter extends Exporter
{
	/**
	 * Shared by OnBeginSave, OnBeginCell and OnEndSave; null before a save and after Dispose or a
	 * completed OnEndSave.
	 */
	private FileChannel mFileChannel = null;
	private ByteBuffer mByteBuffer = null;
	private RandomAccessFile mRandomAccessFile = null;
	/**
	 * Final output path; nothing is written there until OnEndSave renames the scratch file onto
	 * it.
	 */
	private String mFilePath;
	private String mTempFilePath;
	/**
	 * Number of records written since OnBeginSave; it replaces the header placeholder at the end.
	 */
	private int mTotalCellCount;
	
	/**
	 * The scratch path is the target path with a unique "TMP" key appended, so each export writes
	 * to its own file.
	 */
	public BinaryExporter(String filePath)
	{
		mFilePath = filePath;
		mTempFilePath = new StringBuilder(String.valueOf(filePath)).append(Utility.getUniqueKey(
				"TMP")).toString();
	}

	/**
	 * Closes the channel and then the file, ignoring close errors, and deletes the scratch file
	 * but never the target; nulling each handle lets it run again without closing twice.
	 */
	@Override
	public void Dispose()
	{
		if (mFileChannel != null)
		{
			try
			{
				mFileChannel.close();
			}
			catch (IOException e)
			{
			}
			mFileChannel = null;
		}
		if(mRandomAccessFile != null)
		{
			try {
				mRandomAccessFile.close();
			} catch (IOException e) {
			}
			mRandomAccessFile = null;
		}
		FileSystemHelper.RemoveFile(mTempFilePath);
	}

	@Override
	protected void OnBeginSave() throws FileNotFoundException, IOException
	{
		try
		{
			FileSystemHelper.RemoveFile(mTempFilePath);
			FileSystemHelper.CreateFolder(mTempFilePath, true);
			
			mRandomAccessFile = new RandomAccessFile(mTempFilePath,"rw");			
			mFileChannel = mRandomAccessFile.getChannel();
			
			mByteBuffer = ByteBuffer.allocateDirect(1024);
			// Row header merging is turned off when there is more than one worksheet or the
			// command disables it.
			if (getWorkSheetCount() > 1 || Document.OlapCommand.getRowMergeDisable())
			{
				DisableRowHeaderMerge = true;
			}
			
			// header: marker, cell count placeholder, sheet size
			StreamHelper.writeBuffer(mFileChannel, mByteBuffer, 1000);
			StreamHelper.writeBuffer(mFileChannel, mByteBuffer, 0);
			StreamHelper.writeBuffer(mFileChannel, mByteBuffer, Document.OlapCommand.getExportSheetSize());
			
			mTotalCellCount = 0;
		}
		catch (FileNotFoundException e)
		{
			// A missing-file failure releases the handles and the scratch file before rethrowing.
			this.Dispose();
			throw e;
		}
	}

	@Override
	protected void OnCalculateEnd() throws FileNotFoundException, IOException
	{
	}

	@Override
	protected void OnEndSave() throws FileNotFoundException, IOException
	{
		try
		{
			// The commit comes before position(0), so pending record data reaches the end of the
			// file before the header is overwritten.
			StreamHelper.writeBufferCommit(mFileChannel, mByteBuffer);
			mFileChannel.position(0);
			
			// rewrite header with the final cell count
			StreamHelper.writeBuffer(mFileChannel, mByteBuffer, 1000);
			// Replaces the zero placeholder; the third header value, the sheet size, is left as
			// first written.
			StreamHelper.writeBuffer(mFileChannel, mByteBuffer, mTotalCellCount);
			
			StreamHelper.writeBufferCommit(mFileChannel, mByteBuffer);
			
			if (mFileChannel != null)
			{
				mFileChannel.close();
				mFileChannel = null;
			}
			if (mRandomAccessFile != null)
			{
				mRandomAccessFile.close();
				mRandomAccessFile = null;
			}
			
			File source = new File(mTempFilePath);
			File dest = new File(mFilePath);
			// An existing target is deleted first. A false from renameTo raises IOException, but a
			// missing scratch file skips the rename without any error.
			if (dest.exists())
			{
				dest.delete();
			}
			if (source.exists() && !source.renameTo(dest))
			{
				throw new IOException("Cannot replace " + mFilePath);
			}
			// Only the file name, not its directory, is passed to the document.
			Document.setSliceFileName(dest.getName());
			source = null;
			dest = null;

		}
		catch (FileNotFoundException e)
		{
			// Any IO failure closes the handles and deletes the scratch file before rethrowing.
			this.Dispose();
			throw e;
		}
		catch (IOException e)
		{
			this.Dispose();
			throw e;
		}
		LogManager.WriteLog("JsonTableExporter.OnEndSave(END)");
	}

	/**
	 * Removes both the scratch and target files and swallows any exception, so a failed export
	 * leaves no partial output.
	 */
	@Override
	public void ProcessError()
	{
		try
		{
			FileSystemHelper.RemoveFile(mTempFilePath);
			FileSystemHelper.RemoveFile(mFilePath);
		}
		catch (Exception err)
		{
		}
	}

	@Override
	protected void OnBeginRow(int index) throws UnsupportedEncodingException,
			IOException
	{		
	}

	@Override
	protected void OnEndRow(int index) throws UnsupportedEncodingException,
			IOException
	{
	}

	@Override
	protected boolean IsCalculateStyle()
	{
		return true;
	}

	@Override
	protected void OnBeginCell(ExportCellInfo cell, int index)
			throws UnsupportedEncodingException, IOException
	{
		// Style precedence: a non-empty ConditionStyle wins, then the field's style for this cell
		// kind, then cell.Style; hasStyle records whether a higher level already chose.
		String fmt = "";
		BinaryFormat cellData = new BinaryFormat();
		cellData.RowIndex = CurrentRow;
		cellData.ColumnIndex = CurrentColumn;
		OlapField field = null;
		boolean hasStyle = false;
		// Only written cells are counted; a null cell writes no record.
		if (cell != null)
		{
			mTotalCellCount++;
			if (!Utility.IsNullOrEmpty(cell.ConditionStyle))
			{
				cellData.StyleName = cell.ConditionStyle;
				hasStyle = true;
			}
			cellData.FieldName = cell.FieldName;
			// The format and the field-specific styles apply only when the document knows the
			// field name.
			if (Document.Fields.ContainsKey(cell.FieldName))
			{
				field = (OlapField) Document.Fields.get(cell.FieldName);
				fmt = field.Format;
				if (!Utility.IsNullOrEmpty(fmt))
				{
					cellData.Format = fmt;
				}
			}
			// CellType codes: header 0 plain, 1 total, 2 grand total; data 10, total 11, grand
			// total 12. ValueType is 0 for source type 1 (number), 2 for source type 9, else 1;
			// header cells are always 1.
			switch (cell.CellType)
			{
			case HeaderCell:
				cellData.TextValue = cell.CellValue.Text;
				cellData.ValueType = 1;
				
				// IsTotal is tested before IsGrandTotal, so a cell with both flags gets code 1;
				// both cases use HeaderTotalCellStyle.
				if (cell.IsTotal)
				{
					cellData.CellType = 1;
					if (!hasStyle && field != null && !Utility.IsNullOrEmpty(field.HeaderTotalCellStyle))
					{
						cellData.StyleName = field.HeaderTotalCellStyle;
						hasStyle = true;
					}
				}
				else if (cell.IsGrandTotal)
				{
					cellData.CellType = 2;					
					if (!hasStyle && field != null && !Utility.IsNullOrEmpty(field.HeaderTotalCellStyle))
					{
						cellData.StyleName = field.HeaderTotalCellStyle;
						hasStyle = true;
					}
				}
				else
				{
					cellData.CellType = 0;
					
					if (!hasStyle && field != null && !Utility.IsNullOrEmpty(field.HeaderCellStyle))
					{
						cellData.StyleName = field.HeaderCellStyle;
						hasStyle = true;
					}
				}
				
				break;
			case DataCell:
				if (cell.CellValue.ValueType == 1)
				{
					// Number cells leave TextValue null and text cells leave NumberValue at 0.0;
					// both fields are still written.
					cellData.NumberValue = cell.CellValue.Number.doubleValue();
					cellData.CellType = 10;
					cellData.ValueType = 0;
				}
				else if(cell.CellValue.ValueType == 9)
				{
					cellData.TextValue = cell.CellValue.Text;
					cellData.CellType = 10;
					cellData.ValueType = 2;
				}
				else
				{
					cellData.TextValue = cell.CellValue.Text;
					cellData.CellType = 10;
					cellData.ValueType = 1;
				}
					
				if (!hasStyle && field != null && !Utility.IsNullOrEmpty(field.DataCellStyle))
				{
					cellData.StyleName = field.DataCellStyle;
					hasStyle = true;
				}
				
				break;
			case TotalCell:
				cellData.CellType = 11;
				if (cell.CellValue.ValueType == 1)
				{
					cellData.ValueType = 0;
					cellData.NumberValue = cell.CellValue.Number.doubleValue();
				}
				else if(cell.CellValue.ValueType == 9)
				{
					cellData.ValueType = 2;
					cellData.TextValue = cell.CellValue.Text;
				}
				else
				{
					cellData.ValueType = 1;
					cellData.TextValue = cell.CellValue.Text;
				}

				if (!hasStyle && field != null && !Utility.IsNullOrEmpty(field.DataTotalCellStyle))
				{
					cellData.StyleName = field.DataTotalCellStyle;
					hasStyle = true;
				}
				
				break;
			case GrandTotalCell:
				cellData.CellType = 12;
				if (cell.CellValue.ValueType == 1)
				{
					cellData.ValueType = 0;
					cellData.NumberValue = cell.CellValue.Number.doubleValue();
				}
				else if(cell.CellValue.ValueType == 9)
				{
					cellData.ValueType = 2;
					cellData.TextValue = cell.CellValue.Text;
				}
				else
				{
					cellData.ValueType = 1;
					cellData.TextValue = cell.CellValue.Text;
				}

				if (!hasStyle && field != null && !Utility.IsNullOrEmpty(field.DataGrandTotalCellStyle))
				{
					cellData.StyleName = field.DataGrandTotalCellStyle;
					hasStyle = true;
				}
				
				break;
			// Any other cell type is still counted and written, with codes 0 and no value.
			default:
				break;
			}
			if (!hasStyle)
			{
				cellData.StyleName = cell.Style;
			}
			cellData.BackColor = cell.getBackColor();
			
			// Spans below 2, including 0 or negative values, become 1; for example, a getColSpan()
			// of 3 stays 3 and 0 becomes 1.
			if (cell.getColSpan() > 1)
			{
				cellData.ColSpan = cell.getColSpan();
			}
			else
			{
				cellData.ColSpan = 1;
			}
			if (cell.getRowSpan() > 1)
			{
				cellData.RowSpan = cell.getRowSpan();				
			}
			else
			{
				cellData.RowSpan = 1;
			}

			cellData.Write(mFileChannel, mByteBuffer);
		}
	}

	@Override
	protected void OnEndCell(ExportCellInfo cell, int index)
			throws UnsupportedEncodingException, IOException
	{
	}

	/**
	 * One record per cell; the order in Write is the file layout, so readers depend on it and the
	 * fields must not be reordered.
	 */
	private class BinaryFormat
	{
		public int RowIndex;
		public int ColumnIndex;
		public int ColSpan;
		public int RowSpan;
		public byte CellType;
		public byte ValueType;
		public double NumberValue;
		public String TextValue;
		public String FieldName;
		public String Format;
		public String StyleName;
		public String BackColor;
		
		public BinaryFormat()
		{
		}

		public void Write(FileChannel fc, ByteBuffer bb) throws IOException
		{
			StreamHelper.writeBuffer(fc, bb, RowIndex);
			StreamHelper.writeBuffer(fc, bb, ColumnIndex);
			StreamHelper.writeBuffer(fc, bb, ColSpan);
			StreamHelper.writeBuffer(fc, bb, RowSpan);
			StreamHelper.writeBuffer(fc, bb, CellType);
			StreamHelper.writeBuffer(fc, bb, ValueType);
			StreamHelper.writeBuffer(fc, bb, NumberValue);
			StreamHelper.writeBuffer(fc, bb, TextValue);
			StreamHelper.writeBuffer(fc, bb, FieldName);
			StreamHelper.writeBuffer(fc, bb, Format);
			StreamHelper.writeBuffer(fc, bb, StyleName);
			StreamHelper.writeBuffer(fc, bb, BackColor);
		}
	}
}
