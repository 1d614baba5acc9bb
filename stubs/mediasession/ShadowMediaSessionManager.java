/*
 * Stand-in for the host's media session service, which Robolectric leaves as a null proxy. Written
 * for this project, not the platform's code: a session made here keeps what it is set to, gives it
 * back through its controller and tells the controller's callbacks; the controller's commands reach
 * the session's callback.
 */
package mediasession;

import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionControllerCallback;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(MediaSessionManager.class)
public class ShadowMediaSessionManager extends org.robolectric.shadows.ShadowMediaSessionManager {

    @Implementation
    protected ISession createSession(
            @ClassName("android.media.session.MediaSession$CallbackStub") Object callback,
            String tag, Bundle sessionInfo) {
        Map<String, Object> values = new HashMap<>();
        List<ISessionControllerCallback> callbacks = new ArrayList<>();
        // Getters return the last value given to the matching session setter, or null or zero; the
        // platform service supplies some, such as the package name, itself.
        ISessionController controller = proxy(ISessionController.class, (self, method, args) -> {
            String name = method.getName();
            if (name.equals("registerCallback")) {
                callbacks.add((ISessionControllerCallback) args[1]);
            } else if (name.equals("unregisterCallback")) {
                callbacks.remove(args[0]);
            } else if (name.startsWith("get")) {
                return values.get(name.substring(3));
            } else if (args != null) {
                // play(pkg, ...) reaches onPlay(pkg, pid, uid, ...); sendX reaches onX.
                String command = "on" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                command = command.replaceFirst("^onSend", "on");
                Object[] full = new Object[args.length + 2];
                full[0] = args[0];
                // Passes this process's pid and uid, where the platform service passes those of
                // the process that sent the command.
                full[1] = Process.myPid();
                full[2] = Process.myUid();
                System.arraycopy(args, 1, full, 3, args.length - 1);
                invoke(ISessionCallback.class, callback, command, full);
            }
            return null;
        });
        return proxy(ISession.class, (self, method, args) -> {
            String name = method.getName();
            if (name.equals("getController")) {
                return controller;
            } else if (name.equals("destroySession")) {
                for (ISessionControllerCallback cb : new ArrayList<>(callbacks)) {
                    cb.onSessionDestroyed();
                }
            } else if (name.startsWith("set")) {
                String key = name.substring(3);
                values.put(key, key.equals("Flags") ? ((Integer) args[0]).longValue() : args[0]);
                for (ISessionControllerCallback cb : new ArrayList<>(callbacks)) {
                    invoke(ISessionControllerCallback.class, cb, "on" + key + "Changed", args[0]);
                }
            }
            return null;
        });
    }

    private static void invoke(Class<?> type, Object target, String name, Object... args) throws Exception {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.invoke(target, args);
            }
        }
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> {
                    Object result = handler.invoke(self, method, args);
                    Class<?> returnType = method.getReturnType();
                    if (result == null && returnType.isPrimitive() && returnType != void.class) {
                        return Array.get(Array.newInstance(returnType, 1), 0);
                    }
                    return result;
                }));
    }
}
