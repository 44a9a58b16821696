/*
 * An InvocationHandler that holds a type, a value map, two util.LazyValue objects and a list.
 * Every call on the proxy is forwarded, together with these five values, to
 * Proxies.handleInvocation. The handler itself holds no logic.
 */
package proxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

class ProxyHandler implements InvocationHandler {
    private final Class type;
    private final Map values;
    private final util.LazyValue primary;
    private final util.LazyValue secondary;
    private final List extras;

    public ProxyHandler(Class type, Map values, util.LazyValue primary, util.LazyValue secondary, List extras) {
        this.type = type;
        this.values = values;
        this.primary = primary;
        this.secondary = secondary;
        this.extras = extras;
    }

    /**
     * Whatever handleInvocation returns or throws passes straight back to the proxy's caller.
     */
    public Object invoke(Object proxy, Method method, Object[] args) {
        return Proxies.handleInvocation(this.type, this.values, this.primary, this.secondary, this.extras, proxy, method, args);
    }
}
