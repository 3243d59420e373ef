/*
 * Static helpers for agent tracers that use reflection to read the matched route id, request path,
 * response status and running filter name from the exchange object passed to traced methods. The
 * route id is cached on the async stack's frontend component under routeId, and the filter name is
 * cached in the invocation data, so repeated lookups skip reflection. Reflection failures are
 * caught and logged at debug level, and callers get null or 0 instead of an exception. All logging
 * goes through the shared log field, which stays null until getLogger runs with an agent
 * available, so getLogger must come first.
 */
package com.ca.apm.agent.extension.scg.utils;

import com.wily.introscope.agent.AgentNotAvailableException;
import com.wily.introscope.agent.AgentShim;
import com.wily.introscope.agent.IAgent;
import com.wily.introscope.agent.async.AsyncVirtualStack;
import com.wily.introscope.agent.stat.DataAccumulatorFactory;
import com.wily.introscope.agent.trace.InvocationData;
import com.wily.introscope.agent.util.ReflectionLookupException;
import com.wily.introscope.agent.util.ReflectionUtils;
import com.wily.util.StringUtils;
import com.wily.util.feedback.DelegatingFeedbackChannel;
import com.wily.util.feedback.IModuleFeedbackChannel;
import com.wily.util.feedback.Module;

import java.lang.reflect.InvocationTargetException;

public class Utils {

    /**
     * Invocation data key for the start time.
     */
    public static final String START_TIME_KEY = "wily_startTime";
    /**
     * Metric separator
     */
    public static final String METRIC_SEPARATOR = ":";
    /**
     * The time to discover a route in API.
     */
    public static final String ROUTE_DISCOVERY_TIME_MS = "Route Discovery Time (ms)";
    /**
     * routeId - ID of the route
     */
    public static final String KEY_ROUTE_ID = "routeId";
    /**
     * NO_VALUE. A route id with this value is treated as not found.
     */
    public static final String NO_VALUE = "NOT";
    /**
     * Placeholder for the route id in names.
     */
    public static final String ROUTE_ID = "{route-id}";
    /**
     * Key to store filter value in invocation data.
     */
    public static final String FILTER_NAME = "FILTER_NAME";
    /**
     * Canonical name of FilteringWebHandler$GatewayFilterAdapter.
     */
    public static final String GATEWAY_FILTER_ADAPTER = "org.springframework.cloud.gateway.handler.FilteringWebHandler.GatewayFilterAdapter";
    /**
     * Module name under which the channel built by getLogger reports.
     */
    private static final Module MODULE = new Module("Spring-Cloud-Gateway");
    /*
     * Exchange attribute holding the matched route.
     */
    private static final String GATEWAY_ROUTE_ATTR = "org.springframework.cloud.gateway.support.ServerWebExchangeUtils.gatewayRoute";
    /**
     * Shared by every helper for debug output and reflection calls. It is replaced with a new
     * channel on each getLogger call that finds an agent.
     */
    private static IModuleFeedbackChannel log = null;

    private Utils() {
    }

    /**
     * When no agent is available, log is left unchanged and returned, so it stays null if it was
     * never set.
     */
    public static IModuleFeedbackChannel getLogger() {
        IAgent agent = getAgent();
        if (agent != null) {
            log = new DelegatingFeedbackChannel(agent.IAgent_getModuleFeedback(), MODULE);
        }
        return log;
    }

    /**
     * Gets agent.
     *
     * @return the agent, or null if it is not available
     */
    public static IAgent getAgent() {
        IAgent agent = null;
        // AgentNotAvailableException is swallowed here, so null is the only signal that the agent
        // is unavailable.
        try {
            agent = AgentShim.getAgent();
        } catch (AgentNotAvailableException e) {
        }
        return agent;
    }

    /**
     * The cached FILTER_NAME wins. Otherwise the invocation object's getDelegate result is
     * examined. For the gateway filter adapter, its private delegate field is read and that
     * object's simple class name is used. For any other delegate, the class name is cut at the
     * first '$', so an anonymous class named a.b.MyFactory$1 yields a.b.MyFactory.
     */
    public static String getFilterName(InvocationData data) {

        String filterNameFromLocal = (String) data.get(FILTER_NAME);
        if (filterNameFromLocal != null) {
            return filterNameFromLocal;
        }
        String globalFilterName = null;
        Object obj = data.getInvocationObject();
        try {
            Object delegate = ReflectionUtils.invokeMethodOnObject(obj, "getDelegate", true, log);
            if (delegate == null) {
                return null;
            }
            // getCanonicalName returns null for anonymous and local classes, hence the getName
            // fallback below. The debug line here runs before that fallback.
            String gatewayFilter = delegate.getClass().getCanonicalName();
            if (log.isDebugEnabled()) {
                log.debug("class name" + gatewayFilter);
            }
            if (gatewayFilter == null) {
                gatewayFilter = delegate.getClass().getName();
            }
            // The constant uses the canonical form, with a dot before GatewayFilterAdapter, so
            // this test depends on the canonical name rather than the '$' binary name.
            if (GATEWAY_FILTER_ADAPTER.equals(gatewayFilter)) {
                // To get the actual filter name
                Object globalFilter = ReflectionUtils.getFieldValueOfObject(delegate.getClass(), delegate, "delegate");
                globalFilterName = globalFilter.getClass().getSimpleName();
                if (log.isDebugEnabled()) {
                    log.debug("class name" + globalFilterName);
                }
            } else {
                // A '$' only appears when the name came from getName, for nested or anonymous
                // classes.
                int customFactoryFilterIndex = gatewayFilter.indexOf('$');
                if (customFactoryFilterIndex != -1) {
                    gatewayFilter = gatewayFilter.substring(0, customFactoryFilterIndex);
                }
                globalFilterName = gatewayFilter;
            }
        } catch (IllegalArgumentException e) {
            printExceptionMessage(e);
        } catch (IllegalAccessException e) {
            printExceptionMessage(e);
        } catch (InvocationTargetException e) {
            printExceptionMessage(e);
        } catch (ReflectionLookupException e) {
            printExceptionMessage(e);
        } catch (NoSuchFieldException e) {
            printExceptionMessage(e);
        }
        // Only non-null names are cached, so a failed lookup is tried again on the next call.
        if (globalFilterName != null) {
            data.put(FILTER_NAME, globalFilterName);
        }
        return globalFilterName;
    }

    /**
     * Set metric as StringConstantDataAccumulator.
     *
     * @param dataAccumulatorFactory the data accumulator factory
     * @param absolutePath           the metric path
     * @param metricName             the metric name
     */
    public static void setStringMetric(DataAccumulatorFactory dataAccumulatorFactory, String absolutePath, String metricName) {

        // The returned accumulator is discarded, and the call is made only for what the factory
        // does when asked for that path and name.
        dataAccumulatorFactory.safeGetStringConstantDataAccumulator(absolutePath, metricName);
    }

    /**
     * Dereferences log, so getLogger must have set it first.
     */
    public static void printExceptionMessage(Exception e) {
        if (log.isDebugEnabled()) {
            log.debug(e.getMessage());
        }
    }

    /**
     * Parameter 0 is treated as the exchange and walked through getRequest, getURI and getPath. If
     * any link is null, the result is null; a path such as /api/orders is returned as text.
     */
    public static String getNonNormalizedUrl(InvocationData data) {
        Object paramObj = data.getInvocationParameterAsObject(0);
        String urlPath = null;
        Object request = invokeMethod(paramObj, "getRequest", log);
        if (request != null) {
            Object uri = invokeMethod(request, "getURI", log);

            if (uri != null) {
                Object path = invokeMethod(uri, "getPath", log);
                if (path != null) {
                    urlPath = String.valueOf(path);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("end of start trace" + urlPath);
            }
        }
        return urlPath;
    }

    /**
     * The route is fetched with getRequiredAttribute under the gateway route attribute. Reflection
     * errors leave routeObj null, and the method then returns null.
     */
    public static String getRoute(Object paramObj) {
        String routeId = null;
        Object routeObj = null;
        /*The exchange object keeps the route under the GATEWAY_ROUTE_ATTR attribute.*/
        try {
            routeObj = ReflectionUtils.invokeMethodOnObject(paramObj, "getRequiredAttribute", new Class[]{String.class}, new Object[]{GATEWAY_ROUTE_ATTR});

        } catch (SecurityException e) {
            printExceptionMessage(e);
        } catch (IllegalArgumentException e) {
            printExceptionMessage(e);
        } catch (NoSuchMethodException e) {
            printExceptionMessage(e);
        } catch (IllegalAccessException e) {
            printExceptionMessage(e);
        } catch (InvocationTargetException e) {
            printExceptionMessage(e);
        }

        if (routeObj != null) {
            // String.valueOf turns a null id into the text "null", not a null reference.
            routeId = String.valueOf(invokeMethod(routeObj, "getId", log));
        }
        return routeId;
    }

    /**
     * Returns null when parameter 0 is missing; otherwise returns whatever getAttributes yields,
     * which may also be null.
     */
    public static Object getAttributesMap(InvocationData data) {
        Object exchange = data.getInvocationParameterAsObject(0);
        if (exchange == null) {
            return null;
        }
        return invokeMethod(exchange, "getAttributes", log);
    }

    private static String getRouteIdWithInvocationData(InvocationData data) {
        Object paramObj = data.getInvocationParameterAsObject(0);
        return getRoute(paramObj);
    }

    /**
     * The route id stored on the frontend component is preferred. When it is absent or equal to
     * NO_VALUE, it is resolved from the exchange, and a non-null result is written back so the
     * next call for the same component skips reflection.
     */
    public static String getRouteIdFromLocal(InvocationData data, IAgent agent) {
        String routeId = getRouteProperty(agent, data);
        if ((routeId == null) || (routeId.equals(NO_VALUE))) {
            routeId = getRouteIdWithInvocationData(data);
            if (routeId != null) {
                setRouterIdProperty(routeId, data);
            } else if (log.isDebugEnabled()) {
                log.debug("getRouteIdFromLocal: Router is not found ");
            }
        }
        return routeId;
    }

    /**
     * A null target returns null before any reflection. logLocal is passed to the reflection
     * helper, while caught exceptions are reported through the shared log.
     */
    public static Object invokeMethod(Object object, String methodName, IModuleFeedbackChannel logLocal) {
        Object result = null;
        if (object == null) {
            return null;
        }
        try {
            result = ReflectionUtils.invokeMethodOnObject(object, methodName, true, logLocal);
        } catch (IllegalAccessException e) {
            printExceptionMessage(e);
        } catch (InvocationTargetException e) {
            printExceptionMessage(e);
        } catch (ReflectionLookupException e) {
            printExceptionMessage(e);
        }
        return result;
    }

    /**
     * The route is looked up only when the placeholder is present. For example,
     * "Routes|{route-id}" with route orders becomes "Routes|orders". If no route is found, the
     * placeholder stays in the name.
     */
    public static String replaceUrlRouteId(String name, InvocationData data, IAgent agent) {
        if (name.contains(ROUTE_ID)) {

            String routeId = getRouteIdFromLocal(data, agent);
            if (routeId != null) {
                name = StringUtils.replace(name, ROUTE_ID, routeId);
            } else if (log.isDebugEnabled()) {
                log.debug("replaceUrlRouteId: Router is not found");
            }
        }
        return name;
    }

    /**
     * Walks getResponse, getStatusCode and value on the exchange. Status stays 0 if any step
     * yields null.
     */
    public static int getHttpStatus(InvocationData data) {
        Object exchange = data.getInvocationParameterAsObject(0);
        int status = 0;
        Object resp = invokeMethod(exchange, "getResponse", log);
        Object httpStatus = null;
        if (resp != null)  {
            httpStatus = invokeMethod(resp, "getStatusCode", log);
        }

        Object value = null;
        if (httpStatus != null) {
            value = invokeMethod(httpStatus, "value", log);
        }
        if (value != null) {
            // Assumes value returns a boxed int; any other type would fail this cast.
            status = (Integer) value;
            String message = "status " + httpStatus.toString();
            if (log.isDebugEnabled()) {
                log.debug(message);
            }
        }
        return status;
    }

    /**
     * Codes from 400 to 599 inclusive are flagged. For example, 404 produces "HTTP Error Response
     * - status code404", with no space before the number. A status of 0 or 302 records nothing.
     */
    public static void handleFaultScenario(InvocationData data) {
        String errorMessage = null;
        int statusCode = getHttpStatus(data);

        if (statusCode >= 400 && statusCode <= 599) {
            errorMessage = "HTTP Error Response - status code" + statusCode;
        }
        if (errorMessage != null) {
            // Attaches a RuntimeException carrying the message as the invocation's thrown
            // exception.
            data.IParameterizedMethodTracer_setThrownException(new RuntimeException(errorMessage));
            if (log.isDebugEnabled()) {
                log.debug("error message is" + errorMessage);
            }
        }
    }

    /**
     * Reads the same key and component label that setRouterIdProperty writes, so the two must stay
     * in step.
     */
    public static String getRouteProperty(IAgent agent, InvocationData data) {
        AsyncVirtualStack asyncStack = AsyncVirtualStack.getInstance(agent);
        return asyncStack.getComponentDecoratedWithParam(data, KEY_ROUTE_ID, "Frontend component");
    }

    /**
     * Stores the route id on the frontend component.
     */
    public static void setRouterIdProperty(String value, InvocationData data) {
        // Unlike getRouteProperty, this fetches its own agent and null-checks both the agent and
        // the stack, skipping the write silently when either is missing.
        IAgent agent = getAgent();
        if (agent != null) {
            AsyncVirtualStack asyncStack = AsyncVirtualStack.getInstance(agent);
            if (asyncStack != null) {
                asyncStack.decorateComponentWithParam(data, KEY_ROUTE_ID, value, "Frontend component");
            }
        }
    }

}
