/*
 * Keeps one reflected on/off method and its target, and invokes such a method while turning any
 * failure into a null result.
 */
package app.camera;

import java.lang.reflect.Method;

/**
 * A light switch reached through reflection (target and the method that takes the on/off flag);
 * CameraController turns it off before releasing the camera when one is set.
 */
public final class ReflectionHelper {
    public static Object target;
    public static Method method;

    public static Object invoke(Method method, Object target, boolean on) {
        try {
            return method.invoke(target, on);
        } catch (Exception e) {
            return null;
        }
    }
}
