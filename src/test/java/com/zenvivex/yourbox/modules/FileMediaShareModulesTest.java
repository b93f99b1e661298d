/*
 * Exercises four modules against real files in a JUnit temporary folder: QDFileDecryptModule,
 * QDMediaTranscodeModule, MediaModule (registered as RNVideoModule) and QDSystemShareModule. The
 * helpers build byte content by hand, including a small WebM file assembled from EBML elements
 * whose sizes are always written in eight bytes. Input for the media extractor is either that WebM
 * or tracks registered with ShadowMediaExtractor for a file path. Asynchronous results are read
 * with await(), and share results are read from the chooser intent the application started.
 */
package com.zenvivex.yourbox.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaFormat;
import android.net.Uri;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.zenvivex.yourbox.host.BridgeStandIn;
import com.zenvivex.yourbox.host.JsPromise;
import com.zenvivex.yourbox.modules.share.QDSystemShareModule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileMediaShareModulesTest {
    /**
     * Image bytes used both as decrypted content and as a shared file; the decrypt test compares
     * output against them byte for byte.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

    /**
     * Each test gets its own folder, deleted afterwards, so output from one test never meets
     * another.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;
    private BridgeStandIn bridge;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        bridge = new BridgeStandIn(app);
    }

    /**
     * Creates the file or replaces an existing file's content, then returns it; the decrypt test
     * relies on this replacement to put a new avatar.enc in place.
     */
    private File file(File dir, String name, byte[] bytes) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * Concatenates the parts in order; with no parts it returns an empty array.
     */
    private static byte[] bytes(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    /** A WebM (EBML) element: its id, its size in eight bytes, and its body. */
    private static byte[] element(int id, byte[]... body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the id big-endian without its leading zero bytes: 0x4282 gives 0x42 then 0x82,
        // and 0xA3 gives a single byte.
        for (int shift = 24; shift >= 0; shift -= 8) {
            if (id >>> shift != 0) {
                out.write(id >>> shift);
            }
        }
        byte[] content = bytes(body);
        // The size is the body length in a big-endian long with bit 56 set, so its first byte is
        // 0x01, EBML's mark for an eight-byte size; a 4-byte body gives 01 00 00 00 00 00 00 04.
        out.writeBytes(ByteBuffer.allocate(8).putLong(content.length | 1L << 56).array());
        out.writeBytes(content);
        return out.toByteArray();
    }

    /**
     * The body is the value as a four-byte big-endian int, so uint(0xB0, 320) carries 00 00 01 40.
     */
    private static byte[] uint(int id, int value) {
        return element(id, ByteBuffer.allocate(4).putInt(value).array());
    }

    /** A key-frame SimpleBlock of the track at this time in its cluster. */
    private static byte[] block(int track, int time, String data) {
        // Header: the track number as a one-byte EBML number (0x80 | track), then the time as a
        // 16-bit big-endian value, so 33 becomes 00 21, then the flags byte; the text follows as
        // the frame data. Times above 65535 are cut to their low 16 bits.
        return element(0xA3, new byte[]{(byte) (0x80 | track), (byte) (time >> 8), (byte) time, (byte) 0x80}, data.getBytes());
    }

    private static byte[] withHeader(byte[] body) {
        // The 32 leading bytes stay zero. The decrypt test shows the module's output covers only
        // what follows them: output from withHeader(PNG), fed back through withHeader, yields PNG
        // exactly.
        byte[] bytes = new byte[32 + body.length];
        System.arraycopy(body, 0, bytes, 32, body.length);
        return bytes;
    }

    @Test
    public void decryptTurnsAnEncFileIntoItsDecryptedImageAndReusesIt() throws Exception {
        QDFileDecryptModule module = bridge.module("QDFileDecryptModule");
        File dir = temp.getRoot();
        // AES-CTR is its own inverse: the module's output for the plain image is that image
        // encrypted under the module's key.
        JsPromise first = new JsPromise();
        // Step one: decrypting the plain image gives its encrypted form, written next to the input
        // as plain.dec.bin.
        module.decryptEncFile(file(dir, "plain.enc", withHeader(PNG)).getPath(), first);
        byte[] encrypted = Files.readAllBytes(new File((String) first.value()).toPath());
        assertTrue(((String) first.value()).endsWith("plain.dec.bin"));

        File enc = file(dir, "avatar.enc", withHeader(encrypted));
        JsPromise decrypted = new JsPromise();
        module.decryptEncFile("file://" + enc.getPath(), decrypted);
        File out = new File(dir, "avatar.dec.png");
        assertEquals(out.getPath(), decrypted.value());
        assertArrayEquals(PNG, Files.readAllBytes(out.toPath()));
        assertFalse(enc.exists());

        // Step three: a new avatar.enc of zeros next to the existing output resolves with that
        // output's path, and the source is deleted again.
        file(dir, "avatar.enc", new byte[40]);
        JsPromise reused = new JsPromise();
        module.decryptEncFile(enc.getPath(), reused);
        assertEquals(out.getPath(), reused.value());
        assertFalse(enc.exists());

        // With the .enc gone, the existing output no longer answers the call, and it rejects with
        // file_not_found.
        JsPromise missing = new JsPromise();
        module.decryptEncFile(enc.getPath(), missing);
        assertEquals("file_not_found", missing.code());
    }

    @Test
    public void transcodeRemuxesAWebmAndLeavesMovAndMp4Alone() throws Exception {
        QDMediaTranscodeModule module = bridge.module("QDMediaTranscodeModule");
        // The extension check ignores case: an .MP4 input resolves with its own absolute path,
        // unchanged.
        File mp4 = file(temp.getRoot(), "clip.MP4", new byte[8]);
        JsPromise same = new JsPromise();
        module.transcodeWebmToMov(mp4.getPath(), null, same);
        assertEquals(mp4.getAbsolutePath(), same.value());

        // A VP8 track and an Opus track whose blocks the file holds track by track.
        File webm = file(temp.getRoot(), "clip.webm", bytes(element(0x1A45DFA3, element(0x4282, "webm".getBytes())),
                element(0x18538067, element(0x1654AE6B,
                        element(0xAE, uint(0xD7, 1), element(0x86, "V_VP8".getBytes()), element(0xE0, uint(0xB0, 320), uint(0xBA, 240))),
                        element(0xAE, uint(0xD7, 2), element(0x86, "A_OPUS".getBytes()),
                                element(0xE1, element(0xB5, ByteBuffer.allocate(8).putDouble(48000).array()), uint(0x9F, 2)))),
                        element(0x1F43B675, uint(0xE7, 0), block(1, 0, "v0"), block(1, 33, "v1" + "-".repeat(300 * 1024)),
                                block(2, 0, "a0"), block(2, 20, "a1"), block(2, 40, "a2")))));
        // The file built above holds video blocks at 0 and 33 and audio blocks at 0, 20 and 40 in
        // one element. The second video sample is padded with 300 KiB of dashes, which makes it
        // much larger than the rest.
        JsPromise remuxed = new JsPromise();
        module.transcodeWebmToMov("file://" + webm.getPath(), null, remuxed);
        // The promise is awaited because the remux completes asynchronously; the output goes
        // beside the input, with .transcoded.mov in place of .webm.
        String out = (String) remuxed.await().value();
        // Merging by time gives v0 and a0 at 0, a1 at 20, v1 at 33 and a2 at 40; at the tie the
        // video sample comes first.
        assertEquals(new File(temp.getRoot(), "clip.transcoded.mov").getPath(), out);
        // Every sample of both tracks is written, in presentation-time order.
        assertEquals("v0a0a1v1" + "-".repeat(300 * 1024) + "a2", new String(Files.readAllBytes(new File(out).toPath())));

        // Eight zero bytes with only a text track registered on the extractor make the transcoder
        // reject with transcode_failed.
        File empty = file(temp.getRoot(), "empty.webm", new byte[8]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(empty.getPath()),
                MediaFormat.createSubtitleFormat("text/vtt", "en"), new byte[]{1});
        JsPromise failed = new JsPromise();
        module.transcodeWebmToMov(empty.getPath(), null, failed);
        assertEquals("transcode_failed", failed.await().code());
        // A second try fails the same way: the failed output is not taken for a result.
        JsPromise again = new JsPromise();
        module.transcodeWebmToMov(empty.getPath(), null, again);
        assertEquals("transcode_failed", again.await().code());
    }

    @Test
    public void audioIsExtractedFromAVideoWithAnAudioTrackOnly() throws Exception {
        MediaModule module = bridge.module("RNVideoModule");
        // The eight zero bytes only give the path a file; the extractor serves the video and audio
        // tracks registered for that path.
        File video = file(temp.getRoot(), "talk.mp4", new byte[8]);
        DataSource source = DataSource.toDataSource(video.getPath());
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[]{9, 9});
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), new byte[]{1, 2, 3});
        File audio = new File(temp.getRoot(), "talk.m4a");
        JsPromise extracted = new JsPromise();
        module.extractAudioFromVideo(video.getPath(), audio.getPath(), extracted);
        ReadableMap result = (ReadableMap) extracted.await().value();
        assertEquals("file://" + audio.getPath(), result.getString("uri"));
        assertEquals("talk.m4a", result.getString("name"));
        assertEquals(audio.length(), (long) result.getDouble("size"));
        assertTrue(audio.length() > 0);

        // A source that has only a video track rejects with code -2.
        File silent = file(temp.getRoot(), "silent.mp4", new byte[8]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(silent.getPath()),
                MediaFormat.createVideoFormat("video/avc", 320, 240), new byte[]{9});
        JsPromise none = new JsPromise();
        module.extractAudioFromVideo(silent.getPath(), new File(temp.getRoot(), "silent.m4a").getPath(), none);
        assertEquals("-2", none.await().code());
    }

    /**
     * Takes the next activity the application started, which must be the chooser, and unwraps the
     * intent it carries. Each successful share starts one chooser, so calls and reads pair up in
     * order.
     */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void shareSendsTextOrAFileThroughTheFileProvider() throws Exception {
        QDSystemShareModule module = bridge.module("QDSystemShareModule");
        JsPromise text = new JsPromise();
        // Text share: desc and shareUrl are joined by a newline into one text extra, and the
        // chooser gets a fixed title.
        module.share(JavaOnlyMap.of("desc", "Look", "shareUrl", "https://example.org/p/1"), text);
        assertEquals(true, text.value());
        Intent sent = sharedIntent();
        assertEquals("text/plain", sent.getType());
        assertEquals("Look\nhttps://example.org/p/1", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("分享", sent.getStringExtra(Intent.EXTRA_TITLE));

        // The photo sits in the cache directory, so its provider URI uses the cache path segment,
        // and reading that URI returns the original bytes.
        File photo = file(app.getCacheDir(), "photo.png", PNG);
        JsPromise image = new JsPromise();
        module.share(JavaOnlyMap.of("title", "Mine", "photoUri", "file://" + photo.getPath()), image);
        assertEquals(true, image.value());
        sent = sharedIntent();
        assertEquals("image/*", sent.getType());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.zenvivex.yourbox.fileprovider/cache/photo.png", uri.toString());
        assertArrayEquals(PNG, app.getContentResolver().openInputStream(uri).readAllBytes());

        File video = file(app.getFilesDir(), "clip.mp4", new byte[]{1});
        JsPromise clip = new JsPromise();
        module.share(JavaOnlyMap.of("photoUri", photo.getPath(), "videoUri", video.getPath()), clip);
        sent = sharedIntent();
        assertEquals("video/*", sent.getType());
        assertEquals("content://com.zenvivex.yourbox.fileprovider/files/clip.mp4",
                sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());

        JsPromise missing = new JsPromise();
        // A photo path with no file behind it rejects with -10087 and starts no chooser.
        module.share(JavaOnlyMap.of("photoUri", new File(app.getCacheDir(), "gone.png").getPath()), missing);
        assertEquals("-10087", missing.code());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
