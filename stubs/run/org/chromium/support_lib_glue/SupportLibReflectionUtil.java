/*
 * Stand-in for the Chromium WebView's support-library glue (a renderer is not rebuilt here).
 * androidx.webkit loads this class through the WebView class loader and calls
 * createWebViewProviderFactory. It reports WEB_MESSAGE_LISTENER and DOCUMENT_START_SCRIPT,
 * records each WebView's message listeners and document-start scripts, and lets a run post a
 * page message as a frame of a given origin would, and read what the app replied.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;
import org.chromium.support_lib_boundary.util.Features;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLibReflectionUtil {
    /** What one WebView has registered, and what the app sent back to its pages. */
    public static final class Page {
        public final Map<String, InvocationHandler> listeners = new LinkedHashMap<>();
        public final Map<String, List<String>> rules = new LinkedHashMap<>();
        public final List<String> scripts = new ArrayList<>();
        public final List<String> replies = new ArrayList<>();
        /** One reply proxy per object name for the document shown, as the renderer keeps it. */
        final Map<String, InvocationHandler> documents = new LinkedHashMap<>();

        /** A new document replaces the page: its frames get new reply proxies. */
        public void newDocument() {
            documents.clear();
        }
    }

    private static final Map<WebView, Page> PAGES = new WeakHashMap<>();

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] {Features.WEB_MESSAGE_LISTENER, Features.DOCUMENT_START_SCRIPT};
                case "createWebView":
                    return provider(page((WebView) args[0]));
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    public static synchronized Page page(WebView view) {
        return PAGES.computeIfAbsent(view, v -> new Page());
    }

    private static InvocationHandler provider(Page page) {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "addWebMessageListener":
                    page.listeners.put((String) args[0], (InvocationHandler) args[2]);
                    page.rules.put((String) args[0], Arrays.asList((String[]) args[1]));
                    return null;
                case "removeWebMessageListener":
                    page.listeners.remove((String) args[0]);
                    page.rules.remove((String) args[0]);
                    return null;
                case "addDocumentStartJavaScript":
                    String script = (String) args[0];
                    page.scripts.add(script);
                    return (InvocationHandler) (p, m, a) -> {
                        if (m.getName().equals("remove")) page.scripts.remove(script);
                        return null;
                    };
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    /**
     * Posts a string message to the object named jsObjectName, as the main frame at origin would.
     * Returns false when no listener of that name admits the origin, as the page would see no
     * object.
     */
    public static boolean post(WebView view, String jsObjectName, String origin, String data) {
        Page page = page(view);
        InvocationHandler listener = page.listeners.get(jsObjectName);
        if (listener == null || !page.rules.get(jsObjectName).contains(origin)) return false;
        InvocationHandler message = (p, m, a) -> {
            switch (m.getName()) {
                case "getData": return data;
                case "getPorts": return new InvocationHandler[0];
                default: throw new UnsupportedOperationException(m.getName());
            }
        };
        InvocationHandler reply = page.documents.computeIfAbsent(jsObjectName, name -> {
            Object[] peer = new Object[1];
            return (p, m, a) -> {
                switch (m.getName()) {
                    case "postMessage": page.replies.add((String) a[0]); return null;
                    case "getOrCreatePeer":
                        if (peer[0] == null) peer[0] = ((java.util.concurrent.Callable<?>) a[0]).call();
                        return peer[0];
                    default: throw new UnsupportedOperationException(m.getName());
                }
            };
        });
        BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageListenerBoundaryInterface.class, listener)
                .onPostMessage(view, message, Uri.parse(origin), true, reply);
        return true;
    }
}
