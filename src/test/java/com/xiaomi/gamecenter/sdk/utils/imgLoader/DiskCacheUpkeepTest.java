/*
 * Plants a cache folder as an earlier run might leave it, then lets the loader initialise over it.
 * The journal entries carry values 100 to 400 and include two lines for new1. The folder holds
 * four 100-byte files plus one unlisted 1 MB file, and "gone" is listed with no file behind it.
 */
package com.xiaomi.gamecenter.sdk.utils.imgLoader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/** A fresh process of its own: the cache initialises over a folder an earlier run left. */
@RunWith(RobolectricTestRunner.class)
public class DiskCacheUpkeepTest {

    @Test
    public void initCompactsTheJournalAndTrimsAFullFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is the same folder ImageLoaderTest reads as the cache's home.
        File dir = new File(context.getExternalFilesDir(null), "Image_Cache");
        dir.mkdirs();
        for (String name : new String[]{"old1", "old2", "new1", "new2"}) {
            Files.write(new File(dir, name).toPath(), new byte[100]);
        }
        Files.write(new File(dir, "unlisted").toPath(), new byte[1024 * 1024]);
        Files.write(new File(dir, "journal").toPath(), ("old1 & 100\nnew1 & 150\nold2 & 200\n"
                + "gone & 250\nnew2 & 300\nnew1 & 400\n").getBytes());

        // A load with an empty URL serves only to make the singleton initialise its cache. Idling
        // the main looper lets whatever that initialisation posted there run before the files are
        // read.
        ImageLoader.getInstance().from(context, "");
        shadowOf(Looper.getMainLooper()).idle();

        List<String> journal = Files.readAllLines(new File(dir, "journal").toPath());
        // After compaction, "gone" is dropped because it has no file, and new1 keeps only its last
        // value, 400. The lines for old1 and old2 are still expected.
        assertEquals(new TreeSet<>(Arrays.asList("old1 & 100", "old2 & 200", "new1 & 400", "new2 & 300")),
                new TreeSet<>(journal));
        // The size check catches duplicate lines that the TreeSet comparison would hide.
        assertEquals(4, journal.size());
        // The unlisted file is gone. So are old1 and old2, whose values 100 and 200 are the
        // lowest. Only new1 and new2, at 400 and 300, remain beside the journal.
        assertEquals(new TreeSet<>(Arrays.asList("journal", "new1", "new2")), new TreeSet<>(Arrays.asList(dir.list())));
    }
}
