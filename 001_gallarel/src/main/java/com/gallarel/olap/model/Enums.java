/*
 * Holds the model's integer codes and string markers as static final constants inside nested
 * holder classes rather than Java enums. Fields such as DimensionGroupItem.ItemType therefore
 * store plain ints, and switch statements use the constants as case labels. Nothing limits a field
 * to the listed values, so any int compiles and callers must check codes themselves. Several sets
 * leave gaps between codes, so they cannot be used as dense array indexes or walked by counting.
 */
package com.gallarel.olap.model;

/**
 * Every constant is a compile-time constant, which javac inlines into the classes that read it, so
 * changing a value means recompiling all of those classes.
 */
public final class Enums {

	/**
	 * Text markers for missing values; DimensionGroupInfo.getGroupTitles uses NullText both as the
	 * default when a row lacks the grouping field and as the only title when no column is bound.
	 */
	public static final class StringConsts {

		/**
		 * Null and DBNull are distinct strings, so the two kinds of missing value stay
		 * distinguishable once rendered as text.
		 */
		public static final String Null = "(null)";
		public static final String DBNull = "(DBNull)";
		public static final String NullText = "";
	}

	/** 前台聚合类型 */
	public static final class enSummaryType {
		/** 无 */
		public static final int None = 0;
		/** 总和 */
		public static final int Sum = 1;
		/** 最小值 */
		public static final int Min = 2;
		/** 最大值 */
		public static final int Max = 3;
		/** 平均值 */
		public static final int Average = 4;
		/** 计数 */
		public static final int Count = 5;
		/** 表达式计算 */
		public static final int Calculate = 9;
		/** 去重计数 */
		public static final int DistinctCount = 13;
		/** 文本 */
		public static final int Text = 14;
	}

	/** 聚合前台聚合类型 */
	public static final class enTotalSummaryType {
		/** 无 */
		public static final int None = 0;
		/** 总和 */
		public static final int SumOfChild = 1;
		/** 最小值 */
		public static final int MinOfChild = 2;
		/** 最大值 */
		public static final int MaxOfChild = 3;
		/** 平均值 */
		public static final int AverageOfChild = 4;
		/** 计数 */
		public static final int CountOfChild = 5;

	}

	/** 前台聚合显示方式类型 */
	public static final class enSummaryVariation {
		/**
		 * 显示值 <br/>
		 * 使用“显示值”选项来显示单元格的未经转换的汇总值。
		 */
		public static final int None = 0;
		/**
		 * 差异 <br/>
		 * 使用“差异”选项可根据您在“基本字段”和“基本项”框中进行的选择，将所选字段或项的值显示为下列项之间的值： <br/>
		 * . 单元格的分类汇总值与您在“基本字段”框中选择的字段的“基本项”的值之间的差值。 <br/>
		 * . 单元格的汇总值与您在“基本字段”框中选择的字段的“下一个”项的值之间的差值。
		 */
		public static final int Absolute = 1;
		/**
		 * 百分比 <br/>
		 * 使用“百分比”选项可根据您在“基本字段”和“基本项”框中进行的选择，将所选字段或项的值显示为下列项之间的百分比： <br/>
		 * . 单元格的分类汇总值与您在“基本字段”框中选择的字段的“基本项”的值之间的差值。 <br/>
		 * . 单元格的汇总值与您在“基本字段”框中选择的字段的“下一个”项的值之间的差值。
		 */
		public static final int Percent = 2;
		/**
		 * 列汇总的百分比 <br/>
		 * 使用“列汇总的百分比”选项可将每个单元格中的数据显示为它所在列中总计的百分比。 <br/>
		 * 列“分类汇总”(或“总计”)的所有单元格值均为 100%。
		 */
		public static final int PercentOfColumn = 3;
		/**
		 * 行汇总的百分比 <br/>
		 * 使用“行汇总的百分比”选项可将每个单元格中的数据显示为它所在行中总计的百分比。 <br/>
		 * 行“分类汇总”(或“总计”)的所有单元格值均为 100%。
		 */
		public static final int PercentOfRow = 4;
		/**
		 * 列汇总的 % <br/>
		 * 使用“列汇总的 %”选项可将每个子透视项中的数据显示为它所在列中子透视项 总计的百分比。
		 */
		public static final int SubTotalPercentOfColumn = 5;
		/**
		 * 行汇总的 % <br/>
		 * 使用“行汇总的 %”选项可将每个子透视项中的数据显示为 它所在行中子透视项总计的百分比。
		 */
		public static final int SubTotalPercentOfRow = 6;
		/**
		 * 运算平均值 <br/>
		 * 该选项可显示连续项的平均值。一个“连续”平均值是通过“基本字段”框中“基本项”和“更大”项的值计算得到的。
		 */
		public static final int RunningAverage = 7;
		/**
		 * 运算计数 <br/>
		 * 该选项用于显示连续项的计数。一个“连续”计数是通过“基本字段”框中“基本项”和“更大”项的值计算得到的。
		 */
		public static final int RunningCount = 8;
		/**
		 * 运算最大值 <br/>
		 * 该选项用于显示连续项的最大值。一个最大值是通过“基本字段”框中“基本项”和“更大”项的值计算得到的。
		 */
		public static final int RunningMax = 9;
		/**
		 * 运算最小值 <br/>
		 * 该选项用于显示连续项的最小值。一个最小值是通过“基本字段”框中“基本项”和“更大”项的值计算得到的。
		 */
		public static final int RunningMin = 10;
		/**
		 * 运算积 <br/>
		 * 该选项根据“基本字段”框中选定的“基本项”和“更大”项之间的值为连续项显示积的乘积值。
		 */
		public static final int RunningProduct = 11;
		/**
		 * 运算和 <br/>
		 * 该选项根据“基本字段”框中选定的“基本项”和“更大”项之间的值为连续项显示总和的累积合计值。
		 */
		public static final int RunningSum = 12;

		/**
		 * The period variations resume after a gap at 13 and 14, so code that maps variations by
		 * range must not assume that 0 through 18 are all assigned.
		 */
		public static final int FirstPeriod = 15;
		public static final int LastPeriod = 16;
		public static final int PeriodIncrease = 17;
		public static final int PeriodIncreaseRate = 18;
	}

	/** 前台字段分类类型 */
	public static final class enCategory {
		/**
		 * 默认
		 */
		public static final int Default = 0;
		/**
		 * 维度
		 */
		public static final int Dimension = 1;
		/**
		 * 度量
		 */
		public static final int Measure = 2;
		/**
		 * 属性
		 */
		public static final int Attribute = 3;
		/**
		 * 时间维度
		 */
		public static final int Period = 4;
	}

	/** 前台字段属性分组类型 */
	public static final class enArea {
		/** 隐藏 */
		public static final int Hidden = 0;
		/** 行 */
		public static final int Row = 1;
		/** 列 */
		public static final int Column = 2;
		/** 筛选数据 */
		public static final int Filter = 3;
		/** 数据 */
		public static final int Data = 4;
	}

	/** 前台字段排序类型 */
	public static final class enSortType {
		/** 默认 */
		public static final int None = 0;
		/** 升序 */
		public static final int Asc = 1;
		/** 降序 */
		public static final int Desc = 2;
		/** 自定义 */
		public static final int Custom = 3;
		/* 以度量进行排序 升序*/
		public static final int MeasureAsc = 4;
		/* 以度量进行排序 降序*/
		public static final int MeasureDesc = 5;
	}

	/**
	 * Column is 0, so an unset int field holding a header location means column placement.
	 */
	public static final class enMeasureHeaderLocation {
		/** 列 */
		public static final int Column = 0;
		/** 行 */
		public static final int Row = 1;
	}

	/**
	 * Bottom is 0, the value an unset int field holds.
	 */
	public static final class enRowTotalLocation {
		/** 底部 */
		public static final int Bottom = 0;
		/** 顶部 */
		public static final int Top = 1;
	}

	/**
	 * Right is 0, so an unset field means totals on the right.
	 */
	public static final class enColumnTotalLocation {
		/** 右侧 */
		public static final int Right = 0;
		/** 左侧 */
		public static final int Left = 1;
	}

	/** 运算符 */
	public static final class enAndOrOperator {
		/** 默认 */
		public static final int None = 0;
		/** 或 */
		public static final int Or = 1;
		/** 且 */
		public static final int And = 2;
	}

	/** 过滤器类别 */
	public static final class enOlapFilterKind {
		/** 维度过滤器 */
		public static final int Dimension = 0;
		/** 度量过滤器 */
		public static final int Measure = 1;
	}

	/** 运算符 */
	public static final class enOlapFilterType {
		/** in */
		public static final int In = 0;
		/** not in */
		public static final int NotIn = 1;
		/** like */
		public static final int Like = 2;
		/** not like */
		public static final int NotLike = 3;
		/** between */
		public static final int BetWeen = 4;
		/** start with */
		public static final int StartWith = 5;
		/** end with */
		public static final int EndWith = 6;
	}

	/** 度量值过滤运算符 */
	public static final class enOlapMeasureFilterType {
		/** 等于 */
		public static final int Equals = 0;
		/** 大于 */
		public static final int Greater = 1;
		/** 大于等于 */
		public static final int GreaterOrEquals = 2;
		/** 小于 */
		public static final int Less = 3;
		/** 小于等于 */
		public static final int LessOrEquals = 4;
		/** 不等于 */
		public static final int NotEquals = 5;
	}

	/**
	 * Codes differ from enSummaryType: Count is 2 and Min is 4 here but 5 and 2 there, so values
	 * must be translated, not copied, between the two sets.
	 */
	public static final class enGroupByType {
		/** 自动 */
		public static final int Auto = 0;
		/** Sum */
		public static final int Sum = 1;
		/** 计数 */
		public static final int Count = 2;
		/** 提取最大值 */
		public static final int Max = 3;
		/** 提取最小值 */
		public static final int Min = 4;
		/** 提取平均值 */
		public static final int Average = 5;
		/**
		 * DistinctCount is 6 here but 13 in enSummaryType.
		 */
		public static final int DistinctCount = 6;
		/**
		 * None is 7 rather than 0, so a zero-initialised field holds Auto, not None.
		 */
		public static final int None = 7;
		/** 始终聚合 */
		public static final int AlwaysGroupBy = 8;
	}

	/** @see DimensionGroupItem */
	public static final class enDimensionGroupItemType {
		/** 普通 */
		public static final int Normal = 0;
		/** Others */
		public static final int Others = 1;
		/** All */
		public static final int All = 2;
	}

	/** 1:ready;2:数据文件锁定 */
	public static final class enCacheStatus {
		/** 无 */
		public static final int None = 0;
		/** 完成 */
		public static final int Ready = 1;
		/** 数据文件锁定 */
		public static final int DataFileLock = 2;
	}

	/** Olap导出的文件类型 */
	public static final class enOlapOutputType {
		/** Json */
		public static final int Json = 0;
		/** 导出xml文件 */
		public static final int XML = 1;
	}

	/** 报表使用的内存还是硬盘 */
	public static final class enCacheMode {
		/** 硬盘 */
		public static final int Private = 0;
		/** 内存 */
		public static final int Public = 1;
	}

	/**
	 * Performance is 9, leaving 3 through 8 unassigned.
	 */
	public static final class enLogType {
		/** 调试 */
		public static final int Debug = 0;
		/** 日志 */
		public static final int Log = 1;
		/** 异常日志 */
		public static final int Exception = 2;
		/** 性能日志 */
		public static final int Performance = 9;
	}

	public static final class enLogOutputType {
		/** 控制台 */
		public static final int Console = 0;
		/** 文本文件 */
		public static final int File = 1;
	}

	/**
	 * Default is 0, the value an unset int field holds.
	 */
	public static final class enWebRequestType {
		public static final int Default = 0;
		public static final int IBiG = 1;
	}

	/**
	 * The table layout is 0 and so is what an unset field holds.
	 */
	public static final class enOlapViewType {
		/** 默认视图-表格式 */
		public static final int Default = 0;
		/** 树/金字塔型 */
		public static final int TreeView = 1;
	}

	/**
	 * Refresh is 0, so an unset command field holds the plain refresh code.
	 */
	public static final class enOlapCommandType {
		/** 更新 */
		public static final int Refresh = 0;
		/** 更新过滤器条件 */
		public static final int Filter = 1;
		/** 导出 */
		public static final int Export = 2;
		/** 刷新前清除 */
		public static final int RefreshBeforeClear = 3;
	}

	/**
	 * Complete is 5, with 3 and 4 unassigned between Continue and it.
	 */
	public static final class enReadFetChResult {
		public static final int Defult = 0;
		/**
		 * 跳出
		 */
		public static final int Break = 1;
		/**
		 * 继续
		 */
		public static final int Continue = 2;
		/**
		 * 下一块
		 */
		public static final int Complete = 5;
	}

	public static final class enOlapFieldCreateType {
		public static final int Default = 0;
		public static final int Measures = 1;
		public static final int DimensionGroup = 2;
		public static final int HierarchyGroup = 3;

		public static final int CalcTemp = 4;
	}

	/**
	 * Default is 0; the other three codes separate calculators for cell styles, cell values and
	 * headers.
	 */
	public static final class enCalculatorType {
		public static final int Default = 0;
		public static final int CellConditionStyle = 1;
		public static final int CellCalculate = 2;
		public static final int HeaderCalculate = 3;
	}

	/**
	 * Null is 0, so an unset value type reads as a null cell; 8 is unassigned between Boolean and
	 * Image.
	 */
	public static final class enDataCellValueType {
		public static final int Null = 0;
		public static final int Number = 1;
		public static final int Text = 2;
		public static final int NotAvaliable = 3;
		public static final int ZeroDivision = 4;
		public static final int Error = 5;
		public static final int DateTime = 6;
		public static final int Boolean = 7;
		public static final int Image = 9;
		public static final int TrendLine = 10;
	}

	/**
	 * Numeric is 0, so an unset int field holds the Numeric code unless the caller sets String.
	 */
	public static final class enQueryParamType {
		public static final int Numeric = 0;
		public static final int String = 1;
	}

}
