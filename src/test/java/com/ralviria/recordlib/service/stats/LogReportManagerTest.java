/*
 * Checks LogReportManager's report cycle against a streamer proxy that answers every call with
 * zero, false or null. Reports begin after startReport, the first one carries the init header, and
 * none arrive after reportStop and disabling. The interval is cut to 50 so the first report comes
 * quickly.
 */
package com.ralviria.recordlib.service.stats;

import static org.junit.Assert.*;

import com.ralviria.recordlib.service.core.KSYStreamerApi;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogReportManagerTest {
    @Test
    public void reportsAfterInitUntilStopped() throws Exception {
        // A streamer whose figures are all zero.
        KSYStreamerApi streamer = (KSYStreamerApi) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{KSYStreamerApi.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Class<?> type = method.getReturnType();
                        // Array.newInstance gives a one-element array holding the type's default,
                        // so int yields 0 and boolean false; void and object types yield null.
                        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                    }
                });
        KSYStreamerConfig config = new KSYStreamerConfig.Builder().setmUrl("rtmp://127.0.0.1/live/room1")
                .setEnableStreamStatModule(true).build();
        final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<>();
        LogReportManager m = new LogReportManager(RuntimeEnvironment.getApplication(), streamer);
        m.interval = 50;
        m.startReport(config, new OnLogEventListener() {
            @Override
            public void onLogEvent(StringBuffer log) {
                reports.add(log.toString());
            }
        }, "room1_1", "u1");
        // Waits up to ten seconds for the first report to reach the listener.
        String first = reports.poll(10, TimeUnit.SECONDS);
        // The header comes from LogInitTask, which ran first.
        assertTrue(first, first.contains("\"pkg\":\"" + RuntimeEnvironment.getApplication().getPackageName()));
        assertTrue(first.contains("\"action_id\":\"room1_1\""));
        m.reportStop(false, 9999);
        m.setReportEnabled(false);
        // The stop report must already be the last one queued when toArray runs, with reporting
        // now disabled.
        Object[] sent = reports.toArray();
        assertTrue(((String) sent[sent.length - 1]).contains("\"type\":\"stop\""));
        reports.clear();
        // An empty queue after 300 ms shows that no periodic report follows the disable.
        Thread.sleep(300);
        assertTrue(reports.isEmpty());
        m.release();
    }
}
