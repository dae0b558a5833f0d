/*
 * Saves or loads the box style XML under XMatrix.PATH_REPORTPATH. The mode parameter picks between
 * the management file and the regular file. When actionKey is upload in regular mode, the current
 * file is first copied into BOXSTYLE_BACKUP under a timestamped, user-stamped name, and old
 * backups are pruned. The request's xml parameter then overwrites the file. When actionKey is
 * download, the file's lines are returned joined under the xml key. Every outcome is written as
 * JSON, with -99 and the exception message on error.
 */
package com.gallarel.istudio.service;

import com.gallarel.common.XMatrix;
import com.gallarel.istudio.comm.StudioEnum;
import com.gallarel.istudio.comm.StudioLogger;
import com.gallarel.istudio.comm.util.FileUtil;
import com.gallarel.portal.comm.ServiceObject;
import com.gallarel.portal.comm.bean.ResultBean;
import com.gallarel.portal.comm.util.ResponseUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class BoxStyleService implements ServiceObject {

    @Override
    public void execute(HttpServletRequest req, HttpServletResponse res) {
        StudioLogger loger = new StudioLogger();
        ResultBean retBean = new ResultBean();
        try {
            String actionKey = req.getParameter("actionKey");
            String mode = req.getParameter("mode");
            // A null mode is treated as empty so the equals checks below cannot throw.
            if( mode == null ) mode = "";
            String path = "";
            if( mode.equals(StudioEnum.MGT_MODE) ){
                path = XMatrix.PATH_REPORTPATH + File.separatorChar + "STUDIO_BOXSTYLE_MGT.xml";    
            } else {
                path = XMatrix.PATH_REPORTPATH + File.separatorChar + "STUDIO_BOXSTYLE.xml";
            }
            
            
            File file = new File(path);
            // A null actionKey throws here and is reported as -99. Unknown values skip both
            // branches and still return success.
            if(actionKey.equals("upload")) {
                
                // Only regular mode keeps backups. The management file is overwritten without a
                // copy.
                if( !mode.equals(StudioEnum.MGT_MODE) ) {
                    HttpSession session = req.getSession();
                    SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
                    String today = f.format(new Date());
                    String userCode = (String)session.getAttribute("USER_CODE");
                    
                    
                    // boxType backup 파일 저장
                    String backupFolderPath = XMatrix.PATH_REPORTPATH + File.separatorChar + "BOXSTYLE_BACKUP";
                    // The name is built from a yyyy-MM-dd_HHmmss timestamp and the session user
                    // code, for example BOXSTYLE_2020-01-02_030405_U1.xml.
                    String backupFileName = "BOXSTYLE_" + today + "_" + userCode + ".xml";
                                        
                    // boxType 백업파일 최대 50개 까지 유지 ( 이전파일 삭제 )
                    int fileCnt =  FileUtil.getFileCount(backupFolderPath);
                    // This caps the backups at 50. With 50 files present, 50 - 50 + 1 = 1 oldest
                    // file is deleted, leaving 49 before the copy below adds the 50th.
                    if(fileCnt >= 50 ){
                        FileUtil.deleteOldFile(backupFolderPath, ( fileCnt - 50 + 1 ) );
                    }   
                
                    // backup 파일을 복사한다.                
                    FileUtil.copyFile(path, backupFolderPath + File.separatorChar + backupFileName);
                }
                
                // 파일생성
                String xmlstr = req.getParameter("xml");
                // This check comes after the backup step, so a missing xml still leaves a new
                // backup behind.
                if (xmlstr == null) {
                    throw new IllegalArgumentException("xml parameter is missing");
                }
                BufferedWriter bw = new BufferedWriter(new FileWriter(file)); // xml저장 path xml 을 저장할 데타가 저장된 경로와 파일명을 지정해줍니다.
                bw.write(xmlstr); // 읽어들인 텍스트 bufferedwriter에 넣어주고
                // The buffer is flushed and closed so the whole string reaches disk before the
                // success code is set.
                bw.flush();
                bw.close();
            
            } else if(actionKey.equals("download")) {
                // If the file does not exist, the reply carries an empty xml value instead of an
                // error.
                String xmlstr = "";
                if(file.exists()) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), XMatrix.DBMS_CHARSET));
                    String s;
                    // readLine drops line terminators, so the lines are joined with no separator.
                    while ((s = br.readLine()) != null) {
                        xmlstr += s;
                    }
                    br.close();
                }
                retBean.put("xml",xmlstr);
            }
            
            retBean.putRetCode(StudioEnum.SUCCESS);
        } catch ( Exception e ) {
            loger.error(this.getClass(), e);
            retBean.putRetCode(-99L);
            retBean.putRetMsg(e.getMessage());
        } finally {
            try {                       
                ResponseUtil.printJsonByMap(res, retBean);
            } catch (Exception e) {
                loger.error(this.getClass(), e);
            }
        }
    }

}
