// The grid host's part: a grid library calls the studio's executors through the com.gallarel.Data
// interfaces, handing in the signed-in user's session and request. This script does that for the
// seed user ADMIN on the built web application (002_istudio/target/matrix) and the database of the
// README, and prints what each executor answers. The README's "Grid host example" runs it.
import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import com.gallarel.Data.IDataSourceExecuteSupport;
import com.gallarel.Data.IGridExecuteSupport;
import com.gallarel.Data.IOLAPExcuter;
import com.gallarel.Data.Packet;
import com.gallarel.common.XMatrix;
import com.gallarel.istudio.service.DataSetExecutorService;
import com.gallarel.istudio.service.IGridExecutorService;
import com.gallarel.istudio.service.OLAPDataExecutorService;
import com.gallarel.service.olap.ApplicationConfig;

// The paths that the front controller fills from the web application's folder.
String web = new File("002_istudio/target/matrix").getAbsolutePath();
XMatrix.PATH_CONTEXTPATH = web;
XMatrix.PATH_REPORTPATH = web + File.separator + "reports";
XMatrix.PATH_LOGERPATH = web + File.separator + "WEB-INF" + File.separator + "classes" + File.separator + "matrix";
ApplicationConfig.ReadConfig(true);

// The session holds what the sign-in sets for ADMIN; the request hands the session on.
class HostHandler implements InvocationHandler {
    HttpSession session;
    public Object invoke(Object proxy, Method m, Object[] a) {
        if (m.getReturnType() == boolean.class) return Boolean.FALSE;
        if (m.getName().equals("getSession")) return session;
        if (m.getName().equals("getId")) return "GRID_HOST";
        return m.getName().equals("getAttribute") && "USER_CODE".equals(a[0]) ? "ADMIN" : null;
    }
}
HttpSession session = (HttpSession) Proxy.newProxyInstance(HttpSession.class.getClassLoader(), new Class<?>[] { HttpSession.class }, new HostHandler());
HostHandler requestHandler = new HostHandler();
requestHandler.session = session;
HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, requestHandler);
PrintWriter out = new PrintWriter(System.out);

// A JSON report over SAMPLE; the host sets its parameter in the Packet.
Packet packet = new Packet();
packet.setSession(session);
packet.setParam("VS_YEAR", "2023");
IGridExecuteSupport grid = new IGridExecutorService();
out.println("IGridExecuteSupport.ExecuteDataSet:");
grid.ExecuteDataSet("{\"ReportInfo\": {\"ReportCode\": \"RPT_SAMPLE\"}, \"DataSources\": {\"Datas\": [{\"Id\": \"DS1\", \"Name\": \"Sales\", \"ConnectionCode\": \"SAMPLE\","
    + " \"SQL\": \"SELECT REGION, PRODUCT, QTY FROM SAMPLE_SALES WHERE YEAR = :VS_YEAR ORDER BY QTY\","
    + " \"Params\": [{\"Name\": \":VS_YEAR\", \"ParamType\": \"String\", \"Value\": [\"2024\"]}]}]}}", packet).WriteStreamJson(out);
out.println();
out.flush();
grid.Close();

// An XML report with its own parameter values.
IDataSourceExecuteSupport source = new DataSetExecutorService();
out.println("IDataSourceExecuteSupport.ExecuteDataSet:");
source.ExecuteDataSet("<Document><ReportInfo ReportCode=\"RPT_SAMPLE\"/><DataSources><Data Id=\"DS1\" Name=\"Sales\" ConnectionCode=\"SAMPLE\">"
    + "<SQL><![CDATA[SELECT REGION, SUM(AMOUNT) AS AMOUNT FROM SAMPLE_SALES WHERE REGION IN (:VS_REGION) GROUP BY REGION ORDER BY REGION]]></SQL>"
    + "<Params><Param Name=\":VS_REGION\" ParamType=\"String\"><Value>North</Value><Value>East</Value></Param></Params></Data></DataSources></Document>",
    "GRID_HOST_XML", request, null).WriteStreamJson(out);
out.println();
out.flush();
source.Close();

// An OLAP export to xlsx: rows REGION, columns YEAR, the sum of AMOUNT.
IOLAPExcuter olap = new OLAPDataExecutorService();
out.println("IOLAPExcuter.Execute:");
out.println(olap.Execute("<OlapQuery><Command Type=\"Export\" Param=\"xls\" OutputType=\"JSON\" ExpiredMinutes=\"-1\" UpdateMinutes=\"-1\"/><DATA_SOURCE><Document>"
    + "<ReportInfo ReportCode=\"RPT_OLAP\"/><DataSources><Data Id=\"DS1\" Name=\"DS1\" ConnectionCode=\"SAMPLE\" Type=\"SQLText\">"
    + "<SQL><![CDATA[SELECT REGION, YEAR, AMOUNT FROM SAMPLE_SALES]]></SQL><Params/></Data></DataSources></Document></DATA_SOURCE>"
    + "<Fields><Field Key=\"REGION\" Area=\"Row\"/><Field Key=\"YEAR\" Area=\"Column\"/>"
    + "<Field Key=\"AMOUNT\" Area=\"Data\" Category=\"Measure\" SummaryType=\"Sum\"/></Fields></OlapQuery>", null, "GRID_HOST_OLAP", request, null));
out.flush();
/exit
