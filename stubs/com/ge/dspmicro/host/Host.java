// Stand-in for the gateway's OSGi container: binds a river that prints each payload it is handed,
// activates the component, and when a line is entered or standard input ends, deactivates it.
package com.ge.dspmicro.host;

import com.ge.dspmicro.sample.websocketriver.WebsocketRiverSample;
import com.ge.dspmicro.websocketriver.send.api.IWebsocketSend;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.osgi.service.component.ComponentContext;

public class Host {

    // The one context the container hands to both activate and deactivate.
    private static final ComponentContext CONTEXT = answering(ComponentContext.class);

    public static void main(String[] args) throws Exception {
        IWebsocketSend river = request ->
                System.out.println(new String(request.getData().readAllBytes(), StandardCharsets.UTF_8));
        WebsocketRiverSample sample = start(river);
        System.in.read();
        stop(sample, river);
    }

    /** Binds the river and activates the component, as the container does. */
    public static WebsocketRiverSample start(IWebsocketSend river) throws Exception {
        // Unlike an OSGi container, which finds the component's bind and lifecycle methods from
        // its description and activates it only once its required references are bound, this calls
        // fixed method names directly, on the caller's thread.
        WebsocketRiverSample sample = new WebsocketRiverSample();
        call(sample, "setWsRiverSend", IWebsocketSend.class, river);
        call(sample, "activate", ComponentContext.class, CONTEXT);
        return sample;
    }

    /** Deactivates the component and unbinds the river, as the container does. */
    public static void stop(WebsocketRiverSample sample, IWebsocketSend river) throws Exception {
        call(sample, "deactivate", ComponentContext.class, CONTEXT);
        call(sample, "unsetWsRiverSend", IWebsocketSend.class, river);
    }

    private static void call(Object target, String name, Class<?> type, Object argument) throws Exception {
        Method method = target.getClass().getDeclaredMethod(name, type);
        method.setAccessible(true);
        method.invoke(target, argument);
    }

    // Answers getBundleContext().getBundle().getSymbolicName(), all that the component reads of its context.
    private static <T> T answering(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, arguments) -> method.getName().equals("getSymbolicName")
                        ? "com.ge.dspmicro.sample.websocketriver" : answering(method.getReturnType())));
    }
}
