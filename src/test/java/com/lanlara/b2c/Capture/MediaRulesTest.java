package com.lanlara.b2c.Capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import com.lanlara.b2c.Capture.CaptureActivity.location.LocationItem;
import com.lanlara.b2c.Capture.MediaLibrary.MediaItem;
import com.lanlara.b2c.Capture.media.MetaData;
import com.lanlara.b2c.SDK.Util.Encryption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

    @Test
    public void metadataIsSavedEncryptedAndReadsBack() throws Exception {
        MetaData md = new MetaData(app);
        md.generateNewGUID();
        md.setCaseNumber("CLM-5 & <co>");
        md.setStartTime(start);
        md.setBookmarks("{ \"ClosedCaption\":[{\"start\":\"00:00:02.000\"}]}");
        md.setCheckSum("ABC123");
        md.setVideoCode("vc-1");
        md.setLastCompleteChunk(3);
        Location fix = new Location("gps");
        fix.setLatitude(1.5);
        fix.setLongitude(2.5);
        fix.setAccuracy(4f);
        List<LocationItem> track = new ArrayList<LocationItem>();
        track.add(new LocationItem(fix));
        track.add(new LocationItem(null));
        md.setLocationItems(new ArrayList<LocationItem>(track));
        md.save();

        File file = new File(md.getVideoFilename().replace(".yrfdiv", ".yrfxtt"));
        List<String> lines = Files.readAllLines(file.toPath());
        assertFalse(lines.get(0).startsWith("<?xml"));
        for (String line : lines) assertTrue(line.length() <= 76);
        String xml = Encryption.getDefault("Key", "Salt", new byte[16]).decryptOrNull(String.join("", lines));
        assertTrue(xml, xml.startsWith("<?xml"));

        MetaData back = new MetaData(app, file.getPath());
        assertEquals(md.getGUID(), back.getGUID());
        assertEquals("CLM-5 & <co>", back.getCaseNumber());
        assertEquals(md.getBookmarks(), back.getBookmarks());
        assertEquals("1.5,2.5,4.0;0.0,0.0,0.0;", back.getPositionData());
        assertEquals("ABC123", back.getCheckSum());
        assertEquals("vc-1", back.getVideoCode());
        assertEquals(3, back.getLastCompleteChunk());
        assertEquals(stamp, back.getStartTimeAsString());
    }
}
