package stubs;

import java.lang.reflect.Method;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

/**
 * Stand-in for the host platform, which is not rebuilt here: does the host's part of one call and no more.
 * Usage: Host <component class> name=value ...
 * Fills a HiATLParam from the pairs, loads the component by its class name, calls execute with a message
 * whose ETF body is empty, then prints the return code and the values left in the ETF body.
 */
public class Host {
	public static void main(String[] args) throws Exception {
		HiATLParam params = new HiATLParam();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		HiMessage msg = new HiMessage();
		Object component = Class.forName(args[0]).newInstance();
		Method execute = component.getClass().getMethod("execute", HiATLParam.class, HiMessageContext.class);
		Object returnCode = execute.invoke(component, params, new HiMessageContext(msg));
		System.out.println("return code: " + returnCode);
		System.out.println("ETF body: " + msg.getETFBody());
	}
}
