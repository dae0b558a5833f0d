package stubs.signin;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import com.gallarel.common.Crypt;

/**
 * STAND-IN for the portal's sign-in, which is not part of this code. It fills the session attributes
 * that the portal login sets, for the seed user named by the init-parameters, on a session that has
 * none yet. Registered only by the start command's container configuration (stubs/jetty/override-web.xml).
 */
public class SignInFilter implements Filter
{
	private FilterConfig mConfig;

	public void init(FilterConfig config)
	{
		mConfig = config;
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest) req;
		HttpSession session = request.getSession();
		if (session.getAttribute("USER_CODE") == null)
		{
			String userCode = mConfig.getInitParameter("USER_CODE");
			for (String name : new String[] { "USER_CODE", "USER_NAME", "DeptCode", "USER_DEPT_PATH", "ORG_CODE", "USER_ROLE", "IS_ADMIN", "LANG_CODE", "LANG_IDX" })
				session.setAttribute(name, mConfig.getInitParameter(name));
			session.setAttribute("userID", new Crypt().getEncrypt(userCode));
			session.setAttribute("IP_ADDR", request.getRemoteAddr());
			session.setAttribute("SESSION_ID", session.getId());
		}
		chain.doFilter(req, res);
	}

	public void destroy()
	{
	}
}
