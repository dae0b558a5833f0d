/*
 * Prepares query inputs. dataParamsToMap flattens request parameters into name-to-text pairs.
 * setDataSetSQL fills in the SQL of meta-sourced data sets by sending their layout to the meta
 * cube server and parsing its reply. setDataSetSQL changes the DataSetBean objects held in
 * dataSources in place.
 */
package com.gallarel.istudio.comm.util;

import com.gallarel.Data.QueryGenerator;
import com.gallarel.common.Crypt;
import com.gallarel.istudio.bean.DataParamBean;
import com.gallarel.istudio.bean.DataParamsBean;
import com.gallarel.istudio.bean.DataSetBean;
import com.gallarel.istudio.bean.DataSourcesBean;
import com.gallarel.istudio.bean.MetaMakeSQLResBean;
import com.gallarel.istudio.comm.MetaResXmlParser;
import com.gallarel.istudio.comm.MetaXmlParser;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioJobManager;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.MetaServerException;
import com.gallarel.istudio.comm.exception.ServerConnectException;
import com.gallarel.istudio.comm.exception.ServiceCancelException;
import com.gallarel.istudio.comm.exception.iStudioException;
import com.gallarel.istudio.job.meta.MetaCubeConnector;
import com.gallarel.portal.comm.exception.XmlParsingException;
import com.gallarel.portal.comm.util.CommUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.jdom.JDOMException;

public class ParserUtil {

	/**
	 * Each parameter's values are joined with commas: [10, 20] gives "10,20", and an empty list
	 * gives "". Numeric values are first passed through the generator's SQL injection filter
	 * value; other values are joined as given. The map key is the parameter's own name, so two
	 * entries sharing a name leave only the later one.
	 */
	public static Map<String, String> dataParamsToMap(DataParamsBean dataParams) {
		Map<String, String> params = new HashMap<String, String>();
		Iterator<String> keys = dataParams.iterator();
		String key = "";
		String result = "";
		ArrayList<String> paramValue = null;
		DataParamBean dataParam = null;
		StringBuffer value = new StringBuffer();
		QueryGenerator queryGenerator = new QueryGenerator(null);
		// The generator is set up once and reused for every numeric value.
		queryGenerator.InitSQLInjectionFilters(null);
		while (keys.hasNext()) {
			key = keys.next();
			dataParam = dataParams.get(key);
			paramValue = dataParam.getValue();
			// The shared buffer is cleared for each parameter so values do not carry over.
			value.setLength(0);
			if ("Numeric".equals(dataParam.getDataType())) {
				for (int i = 0; i < paramValue.size(); i++) {
					if (i > 0)
						value.append(",");
					result = queryGenerator.getSQLInjectionFilterValue(paramValue.get(i));
					value.append(result);
				}
			} else {
				for (int i = 0; i < paramValue.size(); i++) {
					if (i > 0)
						value.append(",");
					value.append(paramValue.get(i));
				}
			}
			params.put(dataParam.getName(), value.toString());
		}

		return params;
	}

	public static void setDataSetSQL(HttpSession session,
			DataSourcesBean dataSources, String key) throws IOException,
			ServiceCancelException, iStudioException, ServerConnectException,
			XmlParsingException, JDOMException, MetaServerException {

		String metaLayout = null;
		StudioLogger loger = new StudioLogger();
		for (int i = 0; i < dataSources.listSize(); i++) {
			DataSetBean dataSet = dataSources.get(i);

			metaLayout = dataSet.getMetaLayout();

			// Only meta-type data sets with a non-empty layout are processed; all others keep
			// their existing SQL.
			if (dataSet.getSourceType() == StudioEnum.SOURCE_TYPE_META
					&& !CommUtil.IsNullOrEmpty(metaLayout)) {

				boolean isEncrypted = false;
				// The encryption flag is read by plain substring match on that exact element text,
				// before variable nodes are added to the layout.
				if (metaLayout
						.indexOf("<UseSQLEncrypt>True</UseSQLEncrypt>") > -1) {
					isEncrypted = true;
				}

				metaLayout = new MetaXmlParser(metaLayout).addVariableItemNode(
						session, dataSet.getParams());

				// The connector call and StudioJobManager.bound use the same key; the reply XML is
				// then parsed against this data set.
				String metaResXml = new MetaCubeConnector().connect(null, key,
						metaLayout, true);
				StudioJobManager.bound(key);

				loger.debug("ParserUtil.setDataSetSQL - metaResXml : "
						+ metaResXml);
				MetaMakeSQLResBean metabean = new MetaResXmlParser().parsing(
						metaResXml, dataSet);

				String sql = metabean.getSql();
				loger.debug("ParserUtil.setDataSetSQL - isEncrypted : "
						+ isEncrypted);
				// decrypt
				if (isEncrypted) {
					// The decrypted text, not the text returned by the server, is what gets stored
					// as the data set's SQL.
					sql = new Crypt().getDecrypt(sql);
				}

				dataSet.setSql(sql);
				dataSet.setSqlExecuteType(StudioEnum.EXEC_TYPE_META);
			}
		}
	}
}
