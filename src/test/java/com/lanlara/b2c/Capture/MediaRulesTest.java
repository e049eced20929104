/*
 * Checks that a metadata file holding only a case number, with no recorded start time, takes its
 * start time from its filename. MediaItem.getFilename builds the metadata path from the claim and
 * a fixed date, and the test writes minimal XML there. MetaData must read back the case number and
 * give a start time that matches the date formatted as ddMMyyyy_HHmmss in the default time zone.
 */
package com.lanlara.b2c.Capture;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.media.MetaData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Date start = new Date(1700000000000L);
    private final String stamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(start);

    @Test
    public void metadataWithoutARecordedTimeTakesItFromItsName() throws Exception {
        String meta = MediaItem.getFilename(app, "CLM-5", start, MetaData.FILE_EXTENSION);
        FileWriter plain = new FileWriter(meta);
        plain.write("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><casenumber>CLM-5</casenumber>");
        plain.close();
        MetaData md = new MetaData(app, meta);
        assertEquals("CLM-5", md.getCaseNumber());
        assertEquals(stamp, md.getStartTimeAsString());
    }
}
