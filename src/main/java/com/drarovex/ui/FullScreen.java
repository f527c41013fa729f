/*
 * Applies a system UI visibility flag to the activity's content view. invokeMethod ignores the
 * method name, reads params as a plain integer and queues the change on the UI thread, returning
 * null at once. The flag is set through reflection, so a device whose View lacks
 * setSystemUiVisibility only logs the failure.
 */
package com.drarovex.ui;

import android.util.Log;

import com.drarovex.activity.VerdeActivity;
import com.drarovex.objcproxy.ObjCProxy;

import java.lang.reflect.Method;

public class FullScreen implements ObjCProxy {
    
    public FullScreen(final long delegate) {
    }
    
    public String invokeMethod(String methodName, String params) {
        // params must be a decimal integer, not JSON; null or other text makes parseInt throw on
        // the caller's thread.
        FullScreenRunner runner = new FullScreenRunner(Integer.parseInt(params));
        VerdeActivity.getActivity().runOnUiThread(runner);
        return null;
    }
    
    public long getObjcObject()
    {
        // Always 0, since the delegate passed to the constructor is not stored.
        return 0;
    }
    
    public native String performSelector(long objcObject, String selector, String payload, boolean useMainThread);
    
    private static String TAG = "FullScreen";
    
    private class FullScreenRunner implements Runnable {
        
        private int value;
        
        public FullScreenRunner(int value) {
            this.value = value;
        }
        
        @Override
        public void run() {
            try {
                android.view.Window w = VerdeActivity.getActivity().getWindow();
                android.view.View v = w.getDecorView().findViewById(android.R.id.content);

                Class<?> cls = Class.forName("android.view.View");
                Method m = cls.getDeclaredMethod("setSystemUiVisibility", new Class[]{Integer.TYPE});
                m.invoke(v, value);

                Log.v(TAG, "Set full screen to " + value);
            } catch (Exception ex) {
                Log.v(TAG, "Device does not support full screen");
            }
        }
        
    }
}
