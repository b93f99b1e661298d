/*
 * Checks small adapter classes against the real library objects they wrap, with each test building
 * those objects and asserting what the adapter returns or does to them. Robolectric supplies the
 * Android application for the toast, fragment, bridge and instrument tests. A per-test
 * TemporaryFolder gives the file filters a directory. Tests that change process-wide state, namely
 * the default uncaught-exception handler and System.out, put the old value back in a finally block
 * so later tests start from the same state. Interfaces the scheduler needs are replaced by
 * recording proxies, so the order of its calls can be asserted as a list of strings.
 */
package adapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.strictmode.FragmentReuseViolation;
import androidx.fragment.app.strictmode.Violation;

import com.facebook.appevents.suggestedevents.SuggestedEventsManager;
import com.facebook.internal.instrument.InstrumentData;
import com.facebook.internal.instrument.InstrumentUtility;
import com.facebook.internal.instrument.crashreport.CrashHandler;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.alvivel.RNDocumentPickerModuleInfoProvider;
import com.facebook.react.module.model.ReactModuleInfo;
import com.norreno.toast.CustomToast;
import com.reactlibrary.rnwifi.WifiNetworkSpecifierFactory;
import com.zenvivex.yourbox.host.BridgeStandIn;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.cyvarix.tasks.CyvaRixRunnable;
import app.signals.SignalDelegate;
import app.instrument.callbacks.InstrumentCallbackA;
import app.instrument.callbacks.InstrumentFileFilterA;
import app.instrument.callbacks.InstrumentFileFilterC;
import app.instrument.crash.CrashReportComparator;
import asn1.oid.branch.Asn1OidBranch;
import asn1.oid.parse.Asn1OidParser;
import asn1.sequence.Asn1OctetBytes;
import asn1.sequence.Asn1SequenceSize;
import asn1.vectors.Asn1VectorUtils;
import fragment.strictmode.StrictModeViolationRunnable;
import sun.misc.Signal;
import transport.scheduling.PersistEventCriticalSection;

/**
 * Robolectric runs every test on an emulated Android framework, so Application, Toast, Fragment
 * and Looper work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryAdaptersTest {
    /**
     * A fresh folder is created before each test and deleted after it.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void asn1HelpersBuildAndReadOidsOctetStringsAndSequences() {
        // parseOid must hand back the same instance for an equal dotted string (checked by
        // assertSame two lines down). appendBranch adds one arc, so the new id is the old one with
        // ".1" on the end.
        ASN1ObjectIdentifier oid = Asn1OidParser.parseOid("1.2.840.113549");
        assertEquals("1.2.840.113549.1", Asn1OidBranch.appendBranch(oid, "1").getId());
        assertSame(Asn1OidParser.parseOid("1.2.840.113549"), oid);

        ASN1EncodableVector items = new ASN1EncodableVector();
        byte[] bytes = {1, 2, 3};
        items.add(new DEROctetString(bytes));
        items.add(oid);
        ASN1EncodableVector outer = new ASN1EncodableVector();
        // The vector appendSequence returns is asserted to be empty, while outer receives the
        // built sequence at index 0, which is read back on the next line.
        assertEquals(0, Asn1VectorUtils.appendSequence(items, outer).size());
        ASN1Sequence sequence = (ASN1Sequence) outer.get(0);
        // appendSize appends the element count to the builder and returns the text: the sequence
        // holds the octet string and the OID, so "size " becomes "size 2".
        assertEquals("size 2", Asn1SequenceSize.appendSize(sequence, new StringBuilder("size ")));
        // extractBytes reads the octets of element 0. The next two assertions require equal
        // contents in a different array, so a caller can change the result without touching the
        // sequence.
        byte[] read = Asn1OctetBytes.extractBytes(sequence, 0);
        assertArrayEquals(bytes, read);
        assertNotSame(((DEROctetString) sequence.getObjectAt(0)).getOctets(), read);
    }

    @Test
    public void theStrictModeRunnableThrowsItsViolation() {
        // Any Violation works here; a FragmentReuseViolation only needs a fragment and the id it
        // was reused under.
        Violation violation = new FragmentReuseViolation(new Fragment(), "who");
        try {
            // run must throw the very violation it was given; fail() catches the case where run
            // returns normally.
            new StrictModeViolationRunnable("HostActivity", violation).run();
            fail();
        } catch (Violation thrown) {
            assertSame(violation, thrown);
        }
    }

    /**
     * Builds a dynamic proxy for an interface that records each call and does nothing else.
     */
    @SuppressWarnings("unchecked")
    private static <T> T recorder(Class<T> type, List<String> calls) {
        // The handler always returns null. A method with a primitive return type would therefore
        // throw NullPointerException on unboxing, so only methods that return void or an object
        // can be recorded.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Each call is logged as its method name plus its last argument; for example, a
            // schedule call whose last argument is 1 is logged as "schedule 1".
            calls.add(method.getName() + (args == null ? "" : " " + args[args.length - 1]));
            return null;
        });
    }

    @Test
    public void theCriticalSectionPersistsTheEventAndSchedulesAnUpload() {
        List<String> calls = new ArrayList<>();
        // Runnable::run as the executor runs the work on the calling thread, so every call is
        // recorded before execute returns and no waiting is needed.
        DefaultScheduler scheduler = new DefaultScheduler(Runnable::run, null, recorder(WorkScheduler.class, calls),
                recorder(EventStore.class, calls), recorder(SynchronizationGuard.class, calls));
        TransportContext context = TransportContext.builder().setBackendName("cct").build();
        EventInternal event = EventInternal.builder().setTransportName("log").setEventMillis(1).setUptimeMillis(2)
                .setEncodedPayload(new com.google.android.datatransport.runtime.EncodedPayload(
                        com.google.android.datatransport.Encoding.of("proto"), new byte[]{1}))
                .build();
        new PersistEventCriticalSection(scheduler, context, event).execute();
        // The list order checks that the event is persisted before the upload is scheduled, and
        // that schedule is called with 1 as its last argument.
        assertEquals(List.of("persist " + event, "schedule 1"), calls);
    }

    @Test
    public void theWifiFactoryAndTheToastGiveWhatTheyName() {
        assertNotNull(WifiNetworkSpecifierFactory.createBuilder().setSsid("box").build());
        Application app = RuntimeEnvironment.getApplication();
        // With true as the third argument, the toast is asserted to have LENGTH_SHORT.
        Toast toast = CustomToast.createToast(app, "Saved", true);
        assertEquals(Toast.LENGTH_SHORT, toast.getDuration());
        // The text is read from the message view of the library's own layout, so the toast must
        // carry that custom view.
        assertEquals("Saved", ((TextView) toast.getView().findViewById(com.norreno.toast.R.id.message)).getText().toString());
    }

    @Test
    public void theFacebookAdaptersEnableCrashReportsAndSuggestedEventsFilterReportFilesAndOrderNewestFirst() throws Exception {
        // The app's start runs the manifest's providers, the Facebook SDK's start among them.
        new BridgeStandIn(RuntimeEnvironment.getApplication());
        // The default handler is process-wide; the finally block restores it so CrashHandler does
        // not leak into other tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // onCompleted(false) must leave the handler untouched, while onCompleted(true)
            // installs a CrashHandler.
            new InstrumentCallbackA().onCompleted(false);
            assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
            new InstrumentCallbackA().onCompleted(true);
            assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }

        // The suggested-events switch turns on asynchronously, so the loop polls up to 100 times
        // at 20 ms, about two seconds, before the final assertion.
        new CyvaRixRunnable().run();
        for (int i = 0; i < 100 && !SuggestedEventsManager.isEnabled(); i++) {
            Thread.sleep(20);
        }
        assertTrue(SuggestedEventsManager.isEnabled());

        File dir = temp.getRoot();
        // Both filters decide by file name alone: A takes anr_log files only, and C takes
        // crash_log and thread_check_log files but not anr_log ones.
        assertTrue(new InstrumentFileFilterA().accept(dir, "anr_log_17.json"));
        assertFalse(new InstrumentFileFilterA().accept(dir, "crash_log_17.json"));
        assertTrue(new InstrumentFileFilterC().accept(dir, "crash_log_17.json"));
        assertTrue(new InstrumentFileFilterC().accept(dir, "thread_check_log_3.json"));
        assertFalse(new InstrumentFileFilterC().accept(dir, "anr_log_17.json"));

        List<InstrumentData> reports = new ArrayList<>();
        // The times are deliberately out of order, so the sort has to move elements.
        long[] times = {100, 300, 200};
        for (long time : times) {
            // Reports are written into the SDK's report directory, because
            // InstrumentData.Builder.load reads a file from disk.
            File file = new File(InstrumentUtility.getInstrumentReportDir(), "crash_log_" + time + ".json");
            Files.write(file.toPath(), ("{\"callstack\":\"at x\",\"reason\":\"boom\",\"timestamp\":" + time + "}")
                    .getBytes(StandardCharsets.UTF_8));
            reports.add(InstrumentData.Builder.load(file));
        }
        List<InstrumentData> sorted = new ArrayList<>(reports);
        sorted.sort(new CrashReportComparator());
        // Newest first means timestamps 300, 200, 100, which are the reports loaded at indices 1,
        // 2 and 0.
        assertEquals(List.of(reports.get(1), reports.get(2), reports.get(0)), sorted);
    }

    @Test
    public void theSignalDelegateSaysWhenNoCoroutinesCanBeDumped() {
        // System.out is swapped for a buffer to capture what the handler prints, and it is
        // restored in finally even if handle throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // With no coroutine debug probes installed, handling the signal must print a message
            // saying they are disabled instead of a dump.
            new SignalDelegate().handle(new Signal("INT"));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("debug probes are disabled"));
    }

    @Test
    public void theDocumentPickerModuleInfoNamesTheModuleThatTheAppRegisters() {
        // The provider maps module names to their info; the module the bridge registers under the
        // same name must report that same name.
        Map<String, ReactModuleInfo> infos = new RNDocumentPickerModuleInfoProvider().getReactModuleInfos();
        assertEquals("RNDocumentPicker", infos.get("RNDocumentPicker").name());
        BridgeStandIn bridge = new BridgeStandIn(RuntimeEnvironment.getApplication());
        assertEquals("RNDocumentPicker", bridge.module("RNDocumentPicker").getName());
    }
}
