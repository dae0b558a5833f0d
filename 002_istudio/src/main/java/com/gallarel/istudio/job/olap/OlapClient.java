/*
 * Talks to a remote OLAP or Play server in one of two ways: over a raw UTF-8 socket, or by posting
 * URL-encoded form data over HTTP. Server replies are streamed into the PrintWriter given at
 * construction. The socket path needs the four-argument constructor, then run(), then sendMessage
 * and receiveMessage, then disconnect; these share the socket, out and in fields. The HTTP methods
 * need the three-argument constructor so serverUrl is set, and each builds its own form body from
 * key, a context path and, for most, the session summary from getSessionInfos. serviceOlapMaf
 * makes no network call and instead hands a sorted parameter map to OlapService in the same JVM.
 */
package com.gallarel.istudio.job.olap;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.comm.ServerConnection;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.exception.ServerConnectException;
import com.gallarel.service.olap.OlapService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * OLAP 서버와 소켓 또는 HTTP로 통신하는 클라이언트
 * 
 */
public class OlapClient{

    /**
     * Separates one session attribute from the next in the string built by getSessionInfos; every
     * pair, including the last, is followed by it.
     */
    public static final String ATTR_DELIMETER = "<@a@>";
    public static final String VAL_DELIMETER  = "<@v@>";

    /**
     * Logger used by every method; most messages start with the header from getLogheader.
     */
    private StudioLogger loger = new StudioLogger();
    
    /**
     * Socket target set only by the socket constructor; the HTTP constructor leaves both null, so
     * HTTP-mode log headers print null for them.
     */
    String serverIp;
    String port;
    /**
     * Request key, sent as uKey in every HTTP request and placed at the front of each log header.
     */
    String key;

	/**
	 * Destination for server replies in receiveMessage, serviceOlapServer and servicePlayServer;
	 * the class never closes it.
	 */
	PrintWriter writer = null;
	/**
	 * Connection state stays null until run() succeeds, so sendMessage or receiveMessage called
	 * earlier fail with NullPointerException on out or in.
	 */
	Socket socket = null;
	PrintWriter out = null;
	BufferedReader in = null;

    //HTTP 연결
    String serverUrl;
    /**
     * 생성자 - 소켓용
     * 
     * @param ip ip주소
     * @param port 포트주소
     * @param key 요청 key
     * @param writer
     */
    public OlapClient(String ip, String port, String key, PrintWriter writer) {
        this.serverIp = ip;
        this.port = port;
        this.key = key;
        this.writer = writer;
        this.socket = null;
        this.out = null;
        this.in = null;
    }

    /**
     * 생성자 - HTTP 용
     * 
     * @param url
     * @param key
     * @param writer
     */
    public OlapClient(String url, String key, PrintWriter writer) {
        // serverIp and port stay null here, so run() on an instance built this way fails in
        // Integer.parseInt.
        this.serverUrl = url;
        this.key = key;
        this.writer = writer;
    }

    /**
     * 소켓연결하여 reader,writer추출
     * 
     * @return 연결 성공 여부
     * @throws SocketException 
     * @throws IOException 
     */
	public boolean run() throws SocketException, IOException {        
		loger.debug(getLogheader() + "Socket connecting ...");        
		// Each call puts a new Socket in the field, and disconnect closes whichever one is
		// current.
		socket = new Socket();
     	// Only IOException from connect is turned into a false return; a non-numeric port throws
     	// NumberFormatException from the parse, which propagates to the caller.
     	try {
    		SocketAddress socketAddress = new InetSocketAddress(serverIp , Integer.parseInt(port));
    		// connect waits at most StudioEnum.SOCKET_CONNECTION_TIMEOUT milliseconds before
    		// throwing, which lands in the catch below.
    		socket.connect(socketAddress, StudioEnum.SOCKET_CONNECTION_TIMEOUT);    
    	}catch(IOException e) {			
    		loger.debug(getLogheader() + "Socket connection fail");			
    		return false;
    	}

    	// The read timeout makes a stalled readLine in receiveMessage throw
    	// SocketTimeoutException, an IOException, instead of blocking indefinitely.
    	socket.setSoTimeout(StudioEnum.SOCKET_RESPONSE_TIMEOUT);
        // Autoflush is on, so println in sendMessage pushes data out immediately; both directions
        // use UTF-8.
        out = new PrintWriter(new OutputStreamWriter (socket.getOutputStream (), "UTF-8"), true);        
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        loger.debug(getLogheader() + "Socket connection success");
		return true;
	}

    /**
     * OLAP 서버에 메시지 전송
     * 
     * @param message 메시지
     * @throws IOException
     */
    public void sendMessage (String message) throws IOException {
        String logheader = "["+key+"]" +"["+serverIp+":"+port+"] ";
        loger.debug(logheader + " sendMessage : " + message);

        // println ends the message with the platform line separator, which marks where one request
        // ends.
        out.println(message);
        out.flush();
    }

    /**
     * OLAP 서버로부터 응답 수신
     * 
     * @throws IOException 
     */
    public void receiveMessage() throws IOException {
    	// Copies the reply until a line contains <@EOF@> or the stream ends. readLine drops line
    	// breaks and print adds none, so the lines "ab" and "cd<@EOF@>x" reach writer as "abcd".
    	String line = "";
		while ((line = in.readLine()) != null) {
			// lastIndexOf means only text after the last marker on that line is dropped; an
			// earlier marker on the same line is written through.
			int idx = line.lastIndexOf("<@EOF@>");
			if (idx >= 0) {
				line = line.substring(0, idx);
				writer.print(line);
				break;
			}
			writer.print(line);
		}
    }

    /**
     * 접속종료
     * 
     * @throws IOException
     */
    public void disconnect () throws IOException {
    	loger.debug(getLogheader() + " disconnect()");
		// Each close is null-checked, so calling this after a failed run(), when only socket is
		// set, still closes that socket.
		if (in != null) {
			in.close();
		}
		
		if (out != null) {
			out.close();
		}
		
		if (socket != null) {
			socket.close();
		}
    }

    public String getLogheader() {
    	return "["+key+"]["+serverIp+":"+port+"] ";
    }
    
    /**
     * 입력된 XML을 통해 OLAP 서비스를 요청한다.
     * 
     * @param xml
     * @throws IOException
     */
    public void serviceOlapServer(String xml) throws IOException {
        OutputStreamWriter wr = null;
        BufferedReader rd  = null;
        // This protocol-plus-DNS-name value is sent as contextPath by every HTTP request here
        // except export.
        String contextPath = XMatrix.WEB_PROTOCOL + XMatrix.WEB_DNSNAME;

        // Each name and value is URL-encoded in UTF-8 and joined with = and &, so a key "a b" is
        // sent as uKey=a+b.
        String data  = URLEncoder.encode("command"     ,  "UTF-8") + "=" + URLEncoder.encode("start"     , "UTF-8");
        data += "&" + URLEncoder.encode("contextPath"  , "UTF-8") + "=" + URLEncoder.encode(contextPath  , "UTF-8");
        data += "&" + URLEncoder.encode("uKey"		   , "UTF-8") + "=" + URLEncoder.encode(key			 , "UTF-8");
        data += "&" + URLEncoder.encode("inputXml"     , "UTF-8") + "=" + URLEncoder.encode(xml           , "UTF-8");
        URL url = new URL(serverUrl);

        URLConnection conn = url.openConnection();
        // Enabling output and writing a body makes an HTTP URLConnection send a POST.
        conn.setDoOutput(true);
        // No charset is given, but URLEncoder output is plain ASCII, so the platform default
        // encoding does not change the bytes.
        wr = new OutputStreamWriter(conn.getOutputStream());
        wr.write(data);
        wr.flush();
        // The request body must be complete before getInputStream below; errors while closing are
        // ignored.
        try {wr.close();} catch(IOException ioe){}

        // The reply is decoded as UTF-8 and copied with println, so line breaks are kept, unlike
        // receiveMessage.
        rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        String line;
        while ((line = rd.readLine()) != null) {
        	writer.println(line);
        }
        try {rd.close();} catch(IOException ioe){}
    }
    
    /**
     * Runs the request in-process: ExecuteOlap receives the servlet request, response, the
     * parameter map and a DataServiceImpl wrapping the session, and its string result is returned
     * unchanged.
     */
    public String serviceOlapMaf(HttpServletRequest req, HttpServletResponse res, HttpSession session, String xml, int dbType, String action, String sid) throws IOException {
    	String contextPath = XMatrix.WEB_PROTOCOL + XMatrix.WEB_DNSNAME;
    	String sessionInfo = getSessionInfos(session);

        // TreeMap keeps the parameters ordered by key name when OlapService iterates them.
        TreeMap<String, String> parameters = new TreeMap<String, String>();
        parameters.put("action",      action);
        parameters.put("SID",    sid );
        parameters.put("uKey",		    key );
        parameters.put("sInfo",			sessionInfo );
        parameters.put("contextPath",   contextPath  );
        parameters.put("inputXml",      xml );


        
        // -1 means dbType is left out entirely; any other value, including 0, is sent as decimal
        // text.
        if( dbType != -1)
        	parameters.put("dbType",      Integer.toString(dbType) );
        
        loger.debug(key, "OlapClient.serviceOlapMaf() - ExecuteOlap Call");
        
    	OlapService olapService = new OlapService();
    	return olapService.ExecuteOlap(req, res, parameters, new DataServiceImpl(session));
    }
    
    /**
     * session 정보를 얻어온다.
     * @param session
     * @return
     */
    public String getSessionInfos( HttpSession session) {
        // append(Object) writes missing attributes as "null". Values are appended as-is, with no
        // escaping of the two delimiters.
        StringBuilder sessionInfo = new StringBuilder();
        // An absent debug flag becomes false; a non-Boolean attribute under this key raises
        // ClassCastException.
        Boolean debugMode = (Boolean)session.getAttribute(StudioEnum.SESSION_ATTRKEY_DEBUGMODE);
        if (debugMode == null) debugMode = false;
        
        sessionInfo.append("userID").append(VAL_DELIMETER).append(session.getAttribute("userID")).append(ATTR_DELIMETER)
                   .append("DeptCode").append(VAL_DELIMETER).append(session.getAttribute("DeptCode")).append(ATTR_DELIMETER)
                   .append("USER_DEPT_PATH").append(VAL_DELIMETER).append(session.getAttribute("USER_DEPT_PATH")).append(ATTR_DELIMETER)
                   .append("USER_NAME").append(VAL_DELIMETER).append(session.getAttribute("USER_NAME")).append(ATTR_DELIMETER)
                   .append("USER_CODE").append(VAL_DELIMETER).append(session.getAttribute("USER_CODE")).append(ATTR_DELIMETER)
                   .append("ORG_CODE").append(VAL_DELIMETER).append(session.getAttribute("ORG_CODE")).append(ATTR_DELIMETER)
                   .append("USER_ROLE").append(VAL_DELIMETER).append(session.getAttribute("USER_ROLE")).append(ATTR_DELIMETER)
                   .append("IS_ADMIN").append(VAL_DELIMETER).append(session.getAttribute("IS_ADMIN")).append(ATTR_DELIMETER)
                   .append("SESSION_ID").append(VAL_DELIMETER).append(session.getId()).append(ATTR_DELIMETER)
                   .append("IP_ADDR").append(VAL_DELIMETER).append(session.getAttribute("IP_ADDR") ).append(ATTR_DELIMETER)
                   .append("DEBUG_MODE").append(VAL_DELIMETER).append( debugMode ).append(ATTR_DELIMETER);

        return sessionInfo.toString();
    }

    /**
     * Play 서버에 태스크요청
     * 
     * @param xml
     * @return
     * @throws Exception
     * @throws ServerConnectException 
     */
    public String servicePlayServer(HttpSession session, String xml, boolean printOutFlag, int dbType) throws Exception, ServerConnectException {        
        // Unlike serviceOlapMaf, dbType is always sent here, even when it is -1.
        String contextPath = XMatrix.WEB_PROTOCOL + XMatrix.WEB_DNSNAME;
		String sessionInfo = getSessionInfos(session);

		try {
			StringBuilder data = new StringBuilder();
			data.append(URLEncoder.encode("action",      "UTF-8") + "=" + URLEncoder.encode("exec",          "UTF-8"));
			data.append("&" + URLEncoder.encode("contextPath", "UTF-8") + "=" + URLEncoder.encode(contextPath,     "UTF-8"));
			data.append("&" + URLEncoder.encode("uKey",        "UTF-8") + "=" + URLEncoder.encode(key,             "UTF-8"));
			data.append("&" + URLEncoder.encode("inputXml",    "UTF-8") + "=" + URLEncoder.encode(xml,             "UTF-8"));
			data.append("&" + URLEncoder.encode("sInfo",       "UTF-8") + "=" + URLEncoder.encode(sessionInfo,     "UTF-8"));
			data.append("&" + URLEncoder.encode("dbType",      "UTF-8") + "=" + URLEncoder.encode(Integer.toString(dbType),  "UTF-8"));



			loger.debug(key, "OlapClient.servicePlayServer() - ServerUrl : " + serverUrl);
			
			// ServerConnection performs the POST with the encoded body; writer and printOutFlag
			// are passed through, and its string result is returned.
			return new ServerConnection().connection(writer, serverUrl, data.toString(), printOutFlag);
			
		} catch (ConnectException e) {
			loger.error(this.getClass(), e);
			loger.debug(key, "OlapClient.servicePlayServer() - "+ e.toString());
			throw new ServerConnectException(e.getMessage(), -88);
		} catch (MalformedURLException e) {
			loger.error(this.getClass(), e);
			loger.debug(key, "OlapClient.servicePlayServer() - "+ e.toString());
			throw new ServerConnectException(e.getMessage(), -88);
		} catch (Exception e) {
			loger.error(this.getClass(), e);
			loger.debug(key, "OlapClient.servicePlayServer() - "+ e.toString());
			throw e;
		}
    }

    /**
     * 서버에 태스크 취소 요청
     * 
     * @param session
     * @param xml
     * @throws IOException
     */
    public void cancelPlayServer(HttpSession session, String xml) throws IOException {
        OutputStreamWriter wr = null;

        String contextPath = XMatrix.WEB_PROTOCOL + XMatrix.WEB_DNSNAME;
        String sessionInfo = getSessionInfos(session);

        StringBuilder data = new StringBuilder();
        data.append(URLEncoder.encode("action"    ,   "UTF-8") + "=" + URLEncoder.encode("cancel"     , "UTF-8"));
        // SID is always the fixed value "#009" for cancel requests.
        data.append("&" + URLEncoder.encode("SID"       ,   "UTF-8") + "=" + URLEncoder.encode("#009"     , "UTF-8"));
        data.append("&" + URLEncoder.encode("contextPath" , "UTF-8") + "=" + URLEncoder.encode(contextPath  , "UTF-8"));
        data.append("&" + URLEncoder.encode("uKey"        , "UTF-8") + "=" + URLEncoder.encode(key          , "UTF-8"));
        // A null or empty xml is sent as an empty value, so null never reaches URLEncoder.encode.
        data.append("&" + URLEncoder.encode("inputXml"    , "UTF-8") + "=" + ((xml != null && xml.length() > 0 )?URLEncoder.encode(xml, "UTF-8"):"")  );
        data.append("&" + URLEncoder.encode("sInfo"       , "UTF-8") + "=" + URLEncoder.encode(sessionInfo  , "UTF-8"));

        URL url = new URL(serverUrl);
        loger.debug(key, "OlapClient.cancelPlayServer() - ServerUrl : " + serverUrl);
        
        HttpURLConnection request = (HttpURLConnection) url.openConnection();

        request.setDoOutput(true);
        request.setRequestMethod("POST");
        // The declared charset matches the UTF-8 writer below.
        request.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

        wr = new OutputStreamWriter(request.getOutputStream() ,"UTF-8");
        wr.write(data.toString());
        wr.flush();
        try {wr.close();} catch(IOException ioe){}
        
        // Calling getResponseCode completes the exchange; the status is only logged, and the
        // response body is never read.
        loger.debug(key, "OlapClient.cancelPlayServer() - [responseCode : "+request.getResponseCode()+"]");
    }

    /**
     * Play 서버에서 resource를 받아 out에 기록
     * 
     * @param out
     * @param resourceno
     * @param newname
     * @throws IOException
     * @throws JobRunningException
     */
    public void exportPlayServer(OutputStream out, String resourceno, String newname) throws IOException , JobRunningException {
        // Streams a resource from the server into the caller's stream; only action, uKey,
        // resourceno and newname are sent, with no context path or session info.
        OutputStreamWriter  wr = null;
		BufferedInputStream rd = null;

        StringBuilder data = new StringBuilder();
        data.append(URLEncoder.encode("action"    , "UTF-8") + "=" + URLEncoder.encode("export"       , "UTF-8"));
        data.append("&" + URLEncoder.encode("uKey"        , "UTF-8") + "=" + URLEncoder.encode(key            , "UTF-8"));
        data.append("&" + URLEncoder.encode("resourceno"  , "UTF-8") + "=" + URLEncoder.encode(resourceno     , "UTF-8"));
        data.append("&" + URLEncoder.encode("newname"     , "UTF-8") + "=" + URLEncoder.encode(newname        , "UTF-8"));

        URL url = new URL(serverUrl);
        loger.debug(key, "OlapClient.exportPlayServer() - ServerUrl : " + serverUrl);
        
        HttpURLConnection request = (HttpURLConnection) url.openConnection();

        request.setDoOutput(true);
        request.setRequestMethod("POST");
        request.setRequestProperty("Content-type", "application/x-www-form-urlencoded; charset=UTF-8");

        wr = new OutputStreamWriter(request.getOutputStream() ,"UTF-8");
        wr.write(data.toString());
        wr.flush();
        // Here close failures are not swallowed and propagate as IOException.
        wr.close();

		// Only status 200 counts as success; any other code, including other 2xx codes, throws
		// JobRunningException before the body is read. HttpURLConnection caches the status, so the
		// repeated calls do not resend the request.
		if(request.getResponseCode() != 200) {
			loger.error(key, "exportPlayServer(HTTP STATUS="+request.getResponseCode()+")URL="+serverUrl);
            throw new JobRunningException(key, "OlapClient.exportPlayServer() fail HTTP STATUS = " + request.getResponseCode());
		}

        rd = new BufferedInputStream(request.getInputStream());
      	int bufferSize = 1024;

        // Copies in 1024-byte chunks until read returns -1; e.g. a 2500-byte body arrives as reads
        // of up to 1024 bytes each and is written in the same sizes.
        byte[] outByte = new byte[bufferSize];
        int readCnt = 0;
        for(;;) {
          readCnt = rd.read(outByte, 0 , bufferSize);
          if(readCnt <0) break;
          out.write(outByte, 0 , readCnt);
        }
        // out is flushed but not closed; the caller owns it and closes it.
        out.flush();
        rd.close();
        loger.debug(key, "OlapClient.exportPlayServer() - [responseCode : "+request.getResponseCode()+"]");
    }

	/**
	 * Standalone entry point that URL-encodes a sample query document and prints the result;
	 * encoding errors are ignored.
	 */
	public static void main(String [] args){
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><OlapQuery><Command Type=\"RefreshBeforeClear\" ExpiredMinutes=\"-1\" UpdateMinutes=\"30\" OutputType=\"JSON\" UseHybrid=\"false\" UseHybridAutoSort=\"false\" UsePageing=\"true\" CurrentPage=\"0\" PageSize=\"100\" /><DATA_SOURCE><Document><ReportInfo ReportCode=\"REP3A758AE2942247C3BEB94B05F680CF79\" /><DataSources><Data Id=\"DS9686AD65504646B39A3B6E0EFB46DA6E\" Name=\"Data1\" ConnectionCode=\"DBB7A353ADA36F4344B155AB353A885758\" Type=\"SQLText\" UseMeta=\"False\" UseCache=\"False\"><SQL><![CDATA[select * from matrix_demo]]></SQL><Params /></Data></DataSources></Document></DATA_SOURCE><Elements /><Options RowTotalLocation=\"Bottom\" RowGrandTotalLocation=\"Bottom\" ColumnTotalLocation=\"Right\" ColumnGrandTotalLocation=\"Right\" DisplayColumnSubTotal=\"true\" DisplayRowSubTotal=\"true\" DisplayColumnGrandTotal=\"true\" DisplayRowGrandTotal=\"true\" HideTotalChildIsOneColumn=\"false\" HideTotalChildIsOneRow=\"false\" UseMultiHeaderLayout=\"False\" ViewType=\"Default\" EmptyCellText=\"-\" NotAvaliableCellText=\"N/A\" ZeroDivisioinCellText=\"#DIV/0!\" ErrorCellText=\"NG\" /><Fields><Field Key=\"QUATER\" Caption=\"QUATER\" Area=\"Filter\" Category=\"Dimension\" CreateType=\"Default\" SummaryType=\"None\" SummaryVariation=\"None\" SummaryBaseFieldKey=\"\" TotalSummaryType=\"None\" VisibleSubTotal=\"true\" Format=\"null\" Unit=\"1\" GroupByType=\"Auto\" SortType=\"None\" MeasureSortField=\"\" SortBaseField=\"\" InDimensions=\"\"><FilterInfo FilterType=\"In\" FilterKind=\"Dimension\" HasMeasureFilter=\"False\" MeasureFilterTypeA=\"Equals\" MeasureFilterTypeB=\"Equals\" MeasureFilterValueA=\"0\" MeasureFilterValueB=\"0\" MeasureAndOrOperator=\"None\" /></Field><Field Key=\"#MEASURES_HEADER#\" Caption=\"Measures\" Area=\"Column\" Category=\"Measure\" CreateType=\"Measures\" SummaryType=\"None\" SummaryVariation=\"None\" SummaryBaseFieldKey=\"\" TotalSummaryType=\"None\" VisibleSubTotal=\"true\" Format=\"\" Unit=\"1\" GroupByType=\"Auto\" SortType=\"None\" MeasureSortField=\"\" SortBaseField=\"\" InDimensions=\"\"><FilterInfo FilterType=\"In\" FilterKind=\"Dimension\" HasMeasureFilter=\"False\" MeasureFilterTypeA=\"Equals\" MeasureFilterTypeB=\"Equals\" MeasureFilterValueA=\"0\" MeasureFilterValueB=\"0\" MeasureAndOrOperator=\"None\" /></Field></Fields></OlapQuery>";
		try{
			String ret = URLEncoder.encode(xml, "UTF-8");
			System.out.println(ret);
		}catch (Exception ex){
		}
	}
}
