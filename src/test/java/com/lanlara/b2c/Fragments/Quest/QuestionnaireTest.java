/*
 * Uses the claim questionnaire end to end. Each test starts AppRun with its server and a held
 * location, and most then log in, wait for the download and open Your Claim from Home. The helpers
 * walk the view tree depth-first and read the app database with raw SQL. They map element names to
 * row ids, which the screen uses as view tags, so a card's view for a given element can be found.
 * The tests fill each element type, sign, add and remove media, and submit with the server running
 * and stopped. They also check the validity rules, the stored answer formats and the read-back
 * after saving.
 */
package com.lanlara.b2c.Fragments.Quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.lanlara.b2c.Activity_B2C;
import com.lanlara.b2c.AppRun;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity;
import com.lanlara.b2c.Capture.CaptureActivity.CaptureActivity2;
import com.lanlara.b2c.Database.Db_Helper;
import com.lanlara.b2c.Fragments.Quest.Quest_Submission.Activity_Quest_Uploader;
import com.lanlara.b2c.Media.Activity_MediaBrowser;
import com.lanlara.b2c.Media.Activity_MediaViewer;
import com.lanlara.b2c.R;
import com.lanlara.b2c.Widgets.SVGButton;
import com.lanlara.b2c.Widgets.Signature.SignatureCapture_View;
import com.lanlara.b2c.Widgets.Signature.SignatureView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import stubserver.StubServer;
import stubserver.VrafUpload;

// The claim questionnaire as the customer uses it: logged in against the replacement server, Home's Your Claim.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionnaireTest
{
    private static final String CLAIM = "CLM-1001";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced in setUp before each test; main is set only once a test logs in.
     */
    private AppRun run;
    private StubServer server;
    private Activity_B2C main;

    @Before
    public void setUp() throws Exception
    {
        run = new AppRun().start();
        server = run.server;
        // A fixed location, so captures made in these tests carry position data.
        run.holdLocation(53.8, -1.55, 0);
    }

    @After
    public void tearDown()
    {
        run.stop();
    }

    // ------------------------------------------------------------------ helpers

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException
    {
        // Waits in real time for up to 20 seconds, sleeping 10 ms and draining the main looper on
        // each round, for work on other threads such as server calls. On timeout it fails with the
        // given label.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Depth-first search that checks the root, then each child subtree in order, and returns the
     * first match or null. For a view that is not a ViewGroup, the loop does not run.
     */
    private static <T extends View> T find(View root, Class<T> type, Predicate<T> test)
    {
        if (type.isInstance(root) && test.test(type.cast(root)))
            return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            T found = find(((ViewGroup) root).getChildAt(i), type, test);
            if (found != null)
                return found;
        }
        return null;
    }

    private static TextView text(View root, String text)
    {
        // contentEquals compares against the CharSequence itself, so styled text matches by its
        // characters alone.
        return find(root, TextView.class, t -> text.contentEquals(t.getText()));
    }

    private String sql(String query, Object... args)
    {
        // Every argument becomes a string bind value. Only the first column of the first row is
        // returned, or null when the query finds no row. A database is opened and closed on each
        // call.
        String[] values = Arrays.stream(args).map(String::valueOf).toArray(String[]::new);
        SQLiteDatabase db = new Db_Helper(context).getReadableDatabase();
        Cursor c = db.rawQuery(query, values);
        String result = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return result;
    }

    // the _id of an element: top-level (parent_type 0) or of the last sub-section instance (parent_type 2)
    private int id(String element)
    {
        // ORDER BY _id DESC picks the newest match, which is the last repeat instance added. If no
        // row matches, parseInt throws.
        return Integer.parseInt(sql("SELECT _id FROM table_quest_element WHERE element=? AND parent_type IN (0,2) ORDER BY _id DESC", element));
    }

    private String value(String element)
    {
        return sql("SELECT element_values FROM table_quest_element WHERE _id=?", id(element));
    }

    private <T extends View> T view(Class<T> type, String element)
    {
        int id = id(element);
        // Element views carry their row id as an Integer tag, so equals is used because the tag is
        // an Object. A missing view fails with the element name.
        T found = find(main.findViewById(R.id.cardList), type, v -> Integer.valueOf(id).equals(v.getTag()));
        assertNotNull(element, found);
        return found;
    }

    // an optional text answer carries no tag: the field under its title
    private EditText field(String title)
    {
        // Takes the first EditText found under the title label's parent.
        return find((View) text(main.findViewById(R.id.cardList), title).getParent(), EditText.class, e -> true);
    }

    private ViewGroup card(int section)
    {
        // Section cards are the direct children of the card list, in order, so 0 is the first
        // section.
        return (ViewGroup) ((ViewGroup) main.findViewById(R.id.cardList)).getChildAt(section);
    }

    private String status(int section)
    {
        return ((TextView) card(section).findViewById(R.id.txtSectionStatus)).getText().toString();
    }

    private void expand(int section)
    {
        // Clicks the card's header layout, then drains the looper so the card's contents are built
        // before they are searched.
        card(section).findViewById(R.id.listItemLayout).performClick();
        idle();
    }

    private boolean submitOffered()
    {
        // Submit counts as offered when any SVGButton in the window holds a "Submit" label.
        return find(main.getWindow().getDecorView(), SVGButton.class, b -> text(b, "Submit") != null) != null;
    }

    private <T extends Activity> T next(Activity from, Class<T> type)
    {
        return start(from, type).get();
    }

    private <T extends Activity> ActivityController<T> start(Activity from, Class<T> type)
    {
        // The next started intent must name the expected class. The activity is then built from
        // that same intent through setup(), as if the system had started it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    // logs in as the customer does, waits for the questionnaire download and opens Your Claim from Home
    private void openYourClaim() throws Exception
    {
        run.launch();
        main = (Activity_B2C) run.login(CLAIM, "Sunflower7");
        // Waits for the avatar files so the questionnaire download is done before Your Claim is
        // opened.
        run.awaitAvatarFiles();
        run.tap("Your Claim");
    }

    private void fillIncident()
    {
        view(EditText.class, "Email").setText("john.smith@example.com");
        view(EditText.class, "Description").setText("Pipe burst under the sink");
        view(TextView.class, "IncidentDate").performClick();                 // date picker, today, Save
        // Saves the date picker at its default, today's date.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtSave).performClick();
        view(TextView.class, "IncidentTime").performClick();                 // time picker, 14:05, Save
        Dialog timeDialog = ShadowDialog.getLatestDialog();
        TimePicker timePicker = timeDialog.findViewById(R.id.timePicker);
        // The time is set to 14:05, which is read back as "14:05".
        timePicker.setHour(14);
        timePicker.setMinute(5);
        timeDialog.findViewById(R.id.txtSave).performClick();
        ((ViewGroup) text(view(View.class, "Cause"), "Storm").getParent()).getChildAt(0).performClick();
        // Check boxes are matched by the answer codes stored as their tags, KIT and LNG.
        View rooms = view(View.class, "RoomsAffected");
        find(rooms, CheckBox.class, c -> "KIT".equals(c.getTag())).setChecked(true);
        find(rooms, CheckBox.class, c -> "LNG".equals(c.getTag())).setChecked(true);
        view(Spinner.class, "MainRoom").setSelection(3);                      // "-", Kitchen, Bathroom, Lounge
        idle();
    }

    private void addDamagedItem()
    {
        ((View) text(main.findViewById(R.id.cardList), "Add").getParent()).performClick();   // the repeat's "Add" header
        idle();
    }

    private void fillDeclaration()
    {
        addDamagedItem();
        // With several instances, view() resolves ItemName to the newest one.
        view(EditText.class, "ItemName").setText("Washing machine");
        view(CheckBox.class, "Confirm").setChecked(true);
        idle();
    }

    // the element's media icon opens the browser
    private ActivityController<Activity_MediaBrowser> openMediaBrowser(String element)
    {
        // The media icon is the ImageView tagged with the element's row id.
        find(main.findViewById(R.id.cardList), ImageView.class, v -> Integer.valueOf(id(element)).equals(v.getTag())).performClick();
        return start(main, Activity_MediaBrowser.class);
    }

    // Add Photo: the camera screen in front of the browser takes one, then the browser is back in front
    private void capturePhoto(ActivityController<Activity_MediaBrowser> browser)
    {
        browser.get().findViewById(R.id.txtAddPhoto).performClick();
        // Pausing the browser mirrors the camera coming to the front. Resuming after the camera
        // finishes brings the browser back so it shows the new item.
        browser.pause();
        CaptureActivity camera = next(browser.get(), CaptureActivity.class);
        ((FrameLayout) camera.findViewById(R.id.capture_button)).getChildAt(0).performClick();
        idle();
        camera.finish();
        browser.resume();
        idle();
    }

    private void sign()
    {
        view(SignatureView.class, "Signature").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SignatureCapture_View pad = find(dialog.getWindow().getDecorView(), SignatureCapture_View.class, v -> true);
        stroke(pad);
        dialog.findViewById(R.id.txtClose).performClick();
        idle();
    }

    private static void stroke(View pad)
    {
        // Down, move and up across three points draw one stroke, 10 ms apart, within the same
        // gesture.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 30, 0));
    }

    private static int darkPixels(Bitmap bitmap)
    {
        int dark = 0;
        // Only the lowest byte, the blue channel, is tested: below 128 counts as dark. For
        // example, opaque black 0xFF000000 gives 0 and counts, while white gives 255 and does not.
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if ((bitmap.getPixel(x, y) & 0xff) < 128)
                    dark++;
        return dark;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void fillingInEveryElementTypeCompletesTheSectionsAndOffersSubmit() throws Exception
    {
        openYourClaim();
        // Both sections start as Required, and Submit is hidden.
        assertEquals("Required", status(0));
        assertEquals("Required", status(1));
        assertFalse(submitOffered());

        expand(0);
        fillIncident();
        assertEquals("Complete", status(0));

        expand(1);
        addDamagedItem();
        // The first Add creates an empty instance and shows an ADDED: toast. fillDeclaration then
        // adds a second instance and fills it.
        assertTrue(AppRun.toast(), AppRun.toast().startsWith("ADDED: "));
        fillDeclaration();                                                   // a second instance, filled
        // table_quest_rsub_sections holds one row per instance of the repeat.
        assertEquals("2", sql("SELECT count(*) FROM table_quest_rsub_sections WHERE parent_element='DamagedItems'"));
        // Removing needs a long press on "Remove\n(Hold)"; one instance is left afterwards.
        find(main.findViewById(R.id.cardList), TextView.class, t -> "Remove\n(Hold)".contentEquals(t.getText())).performLongClick();
        idle();
        assertTrue(AppRun.toast(), AppRun.toast().startsWith("REMOVED: "));
        assertEquals("1", sql("SELECT count(*) FROM table_quest_rsub_sections WHERE parent_element='DamagedItems'"));

        assertEquals("Complete", status(1));
        assertTrue(submitOffered());
    }

    @Test
    public void signingLeavesTheJpegItsMetadataAndAMediaRowAndShowsIt() throws Exception
    {
        openYourClaim();
        expand(1);
        view(SignatureView.class, "Signature").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        SignatureCapture_View pad = find(dialog.getWindow().getDecorView(), SignatureCapture_View.class, v -> true);
        stroke(pad);
        // The pad renders at 600 by 200, and after a stroke some pixels are dark.
        assertTrue(darkPixels(pad.generateSignatureBitmap(600, 200)) > 0);
        dialog.findViewById(R.id.txtClear).performClick();
        // Clear must wipe the pad, leaving no dark pixels.
        assertEquals(0, darkPixels(pad.generateSignatureBitmap(600, 200)));
        stroke(pad);
        // Close saves the current drawing and dismisses the dialog.
        dialog.findViewById(R.id.txtClose).performClick();
        idle();

        // The saved file is found by the element's row id and the title "Signature".
        String file = sql("SELECT media_filename FROM table_media WHERE media_element_id=? AND media_title='Signature'", id("Signature"));
        Bitmap jpeg = BitmapFactory.decodeFile(file);
        assertEquals(600, jpeg.getWidth());
        assertEquals(200, jpeg.getHeight());
        assertTrue(darkPixels(jpeg) > 0);                                    // the stroke drawn after Clear
        assertTrue(new File(file.replace(".yrfcip", ".yrfxtt")).length() > 0);
        assertEquals(CLAIM, sql("SELECT claim_ref FROM table_media WHERE media_filename=?", file));
        // The signature element shows the saved bitmap in its first child.
        ImageView shown = (ImageView) view(SignatureView.class, "Signature").getChildAt(0);
        assertTrue(((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth() > 0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mediaAddedFromTheElementIconIsListedViewedRemovedAndCounted() throws Exception
    {
        openYourClaim();
        expand(0);
        ActivityController<Activity_MediaBrowser> controller = openMediaBrowser("Description");
        Activity_MediaBrowser browser = controller.get();
        capturePhoto(controller);
        browser.findViewById(R.id.txtAddVideo).performClick();
        controller.pause();
        // Add Video opens the second capture screen. Two clicks on its record button, one second
        // apart, start and stop a recording.
        CaptureActivity2 camera = next(browser, CaptureActivity2.class);
        View record = ((FrameLayout) camera.findViewById(R.id.capture_video_button)).getChildAt(0);
        record.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        record.performClick();
        idle();
        camera.finish();
        controller.resume();
        idle();

        RecyclerView list = browser.findViewById(R.id.mediaList);
        // The list is measured and laid out by hand, so the RecyclerView creates the rows the
        // searches below need.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        assertEquals(2, list.getAdapter().getItemCount());
        // The element card's counter follows the number of items and is singular at one.
        assertNotNull(text(main.findViewById(R.id.cardList), "2 Media Items"));

        String photo = sql("SELECT media_filename FROM table_media WHERE media_element_id=? AND media_type=0", id("Description"));
        assertTrue(new File(sql("SELECT media_filename FROM table_media WHERE media_element_id=? AND media_type=1", id("Description"))).length() > 0);
        int photoId = Integer.parseInt(sql("SELECT _id FROM table_media WHERE media_filename=?", photo));
        // Tapping the photo's thumbnail opens the viewer, which must show the full image at the
        // file's width.
        find(list, ImageView.class, v -> Integer.valueOf(photoId).equals(v.getTag())).performClick();
        Activity_MediaViewer viewer = next(browser, Activity_MediaViewer.class);
        ImageView image = viewer.findViewById(R.id.mediaImage);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(ImageIO.read(new File(photo)).getWidth(), ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // a row recycled from the video to the photo keeps the photo's thumbnail when the video's task ends last
        List<Runnable> thumbTasks = new ArrayList<>();
        // Thumbnail tasks are collected instead of run, so the test can force the order in which
        // they finish.
        ShadowPausedAsyncTask.overrideExecutor(thumbTasks::add);
        ImageView thumb = find(list, ImageView.class, v -> Integer.valueOf(photoId).equals(v.getTag()));
        RecyclerView.ViewHolder row = list.findContainingViewHolder(thumb);
        int photoRow = row.getAdapterPosition();
        // With exactly two items, 1 - photoRow is the video's position. Binding the row to the
        // video and then back to the photo queues two loads; running the second before the first
        // makes the video's load finish last.
        list.getAdapter().bindViewHolder(row, 1 - photoRow);
        list.getAdapter().bindViewHolder(row, photoRow);
        thumbTasks.get(1).run();
        thumbTasks.get(0).run();
        // Restores the normal executor before the looper is drained.
        ShadowPausedAsyncTask.overrideExecutor(null);
        idle();
        assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());

        // A long press on the delete button tagged with the photo's id removes the file, the row
        // and the list item, and the counter drops to one.
        find(list, SVGButton.class, v -> Integer.valueOf(photoId).equals(v.getTag())).performLongClick();
        idle();
        assertFalse(new File(photo).exists());
        assertNull(sql("SELECT _id FROM table_media WHERE _id=?", photoId));
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(text(main.findViewById(R.id.cardList), "1 Media Item"));

        // re-created by the system after the app's process died, so without launch
        ReflectionHelpers.setStaticField(Activity_MediaBrowser.class, "mThemePack", null);
        ReflectionHelpers.setStaticField(Activity_MediaBrowser.class, "mCallBack", null);
        Activity_MediaBrowser again = Robolectric.buildActivity(Activity_MediaBrowser.class, browser.getIntent()).setup().get();
        assertEquals(1, ((RecyclerView) again.findViewById(R.id.mediaList)).getAdapter().getItemCount());
    }

    private Activity_Quest_Uploader submit() throws Exception
    {
        // Submit on the main window opens a confirmation in frame_container. Its "Submit\n(Hold)"
        // button needs a long press, which starts the uploader.
        find(main.getWindow().getDecorView(), SVGButton.class, b -> text(b, "Submit") != null).performClick();
        idle();
        find(main.findViewById(R.id.frame_container), SVGButton.class, b -> text(b, "Submit\n(Hold)") != null).performLongClick();
        return next(main, Activity_Quest_Uploader.class);
    }

    @Test
    public void submitUploadsTheMediaAndAnswersAndMarksTheQuestionnaireSubmitted() throws Exception
    {
        openYourClaim();
        expand(0);
        fillIncident();
        capturePhoto(openMediaBrowser("DamagePhotos"));
        expand(1);
        fillDeclaration();
        sign();
        // The ids and bytes are read before submitting, because a successful submission leaves
        // table_media empty.
        String photo = sql("SELECT media_filename FROM table_media WHERE media_element_id=?", id("DamagePhotos"));
        byte[] photoBytes = Files.readAllBytes(new File(photo).toPath());
        String photoGuid = sql("SELECT media_upload_id FROM table_media WHERE media_filename=?", photo);
        String signatureGuid = sql("SELECT media_upload_id FROM table_media WHERE media_element_id=?", id("Signature"));

        Activity_Quest_Uploader uploader = submit();
        await("the submission", () -> text(uploader.getWindow().getDecorView(), "Submission Complete") != null);

        // There are two uploads: the damage photo and the signature.
        assertEquals(2, server.uploads().size());
        // The mc parameter carries the media upload id, which picks out the photo's upload.
        VrafUpload.Upload upload = server.uploads().stream().filter(u -> u.params.get("mc").equals(photoGuid)).findFirst().get();
        assertTrue(Arrays.equals(photoBytes, upload.data()));
        // The saved JSON holds Sections with Elements and Values, and SubSections for the repeat
        // instances.
        JSONObject saved = server.savedQuestionnaire(CLAIM);
        JSONArray sections = saved.getJSONArray("Sections");
        assertEquals("Incident", sections.getJSONObject(0).getString("Section"));
        assertEquals("john.smith@example.com", value(sections.getJSONObject(0), "Email"));
        // Choice answers are stored by their code, so Storm is saved as STM.
        assertEquals("STM", value(sections.getJSONObject(0), "Cause"));
        assertEquals(photoGuid, mediaStreamId(sections.getJSONObject(0), "DamagePhotos"));
        assertEquals(signatureGuid, mediaStreamId(sections.getJSONObject(1), "Signature"));
        JSONObject item = null;
        JSONArray repeats = saved.getJSONArray("SubSections");
        for (int i = 0; i < repeats.length(); i++)
            if (repeats.getJSONObject(i).getString("ParentElement").equals("DamagedItems"))
                item = repeats.getJSONObject(i);
        assertEquals("DamagedItem", item.getString("Section"));
        // The single filled repeat is saved as instance 1 of DamagedItem.
        assertEquals("1", item.getString("SectionInstance"));
        assertEquals("Washing machine", value(item, "ItemName"));
        // quest_status 1 marks the questionnaire as submitted.
        assertEquals("1", sql("SELECT quest_status FROM table_quest WHERE claim_ref=?", CLAIM));
        assertEquals("Questionnaire Submission Complete.", AppRun.toast());
        assertEquals("0", sql("SELECT count(*) FROM table_media"));

        find(uploader.getWindow().getDecorView(), SVGButton.class, b -> text(b, "Close") != null).performClick();
        idle();
        assertNotNull(text(main.getWindow().getDecorView(), "Submission\nComplete"));
        expand(0);                                                           // the submitted questionnaire reads only
        // No enabled EditText remains in either card.
        assertNull(find(card(0), EditText.class, View::isEnabled));
        expand(1);
        assertNull(find(card(1), EditText.class, View::isEnabled));
    }

    @Test
    public void submitWithTheServerStoppedShowsTheNetworkErrorAndMarksNothing() throws Exception
    {
        openYourClaim();
        expand(0);
        fillIncident();
        expand(1);
        fillDeclaration();
        // The run is stopped after filling, so the submission finds no server.
        run.stop();

        Activity_Quest_Uploader uploader = submit();
        await("the network error", () -> text(uploader.getWindow().getDecorView(), "Network Error") != null);
        assertEquals("Network Error. Please check connection.", AppRun.toast());
        // quest_status stays 0, so nothing is marked as submitted.
        assertEquals("0", sql("SELECT quest_status FROM table_quest WHERE claim_ref=?", CLAIM));
    }

    @Test
    public void uploaderStartedWithoutClaimOrAfterTheProcessWasKilledClosesAtOnce() throws Exception
    {
        run.launch();
        run.login(CLAIM, "Sunflower7");
        run.awaitAvatarFiles();
        ReflectionHelpers.setStaticField(Activity_Quest_Uploader.class, "mThemePack", null);   // a new process has not run launch()
        Intent intent = new Intent(context, Activity_Quest_Uploader.class);
        // The uploader finishes at once, first without a claim extra and then with one but without
        // the state launch() sets.
        assertTrue(run.open(intent).isFinishing());
        assertTrue(run.open(intent.putExtra(Activity_Quest_Uploader.CLAIM_REF, CLAIM)).isFinishing());
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void claimIsValidOnlyWhileNoRequiredTopLevelAnswerIsMissing() throws Exception
    {
        openYourClaim();
        expand(0);
        fillIncident();
        expand(1);
        fillDeclaration();
        assertTrue(submitOffered());

        addDamagedItem();                                                    // its required ItemName is empty
        assertFalse(submitOffered());
        assertEquals("Required", status(1));
        view(EditText.class, "ItemName").setText("Sofa");
        idle();
        assertTrue(submitOffered());

        expand(0);
        // Clearing a required top-level answer sends the section back to Required and sets the
        // element's status to 1.
        view(EditText.class, "Email").setText("");
        idle();
        assertEquals("Required", status(0));
        assertEquals("1", sql("SELECT element_status FROM table_quest_element WHERE _id=?", id("Email")));
        assertFalse(submitOffered());
    }

    @Test
    public void answersAreStoredInTheFormatsTheQuestionnaireReadsBack() throws Exception
    {
        SimpleDateFormat stored = new SimpleDateFormat("yyyyMMdd");
        String dayBefore = stored.format(new Date());                        // the picker's today (a run may cross midnight)
        openYourClaim();
        expand(0);
        fillIncident();
        expand(1);
        fillDeclaration();
        // The optional value field of the repeat has no tag, so it is found by its title.
        field("Value (GBP)").setText("250");
        run.back();                                                          // leaving the questionnaire saves it

        assertEquals("john.smith@example.com", value("Email"));
        String day = value("IncidentDate");
        // Dates are stored as eight digits in yyyyMMdd form.
        assertTrue(day, day.equals(dayBefore) || day.equals(stored.format(new Date())));
        assertEquals("14:05", value("IncidentTime"));
        assertEquals("STM", value("Cause"));
        // Multiple choices are stored as their codes joined by a comma.
        assertEquals("KIT,LNG", value("RoomsAffected"));
        // Spinner position 3 is stored as its code, LNG.
        assertEquals("LNG", value("MainRoom"));
        assertEquals("1", value("Confirm"));
        // The repeat element's own value is "1" with one instance.
        assertEquals("1", value("DamagedItems"));
        assertEquals("Washing machine", value("ItemName"));
        assertEquals("250", value("ItemValue"));
        // Title was not set by the test, yet it holds "Mr".
        assertEquals("Mr", value("Title"));
        // With no media added, DamagePhotos stores an empty string.
        assertEquals("", value("DamagePhotos"));

        run.tap("Your Claim");
        expand(0);
        // On screen, the stored date reads back in dd-MM-yyyy form.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(stored.parse(day)), view(TextView.class, "IncidentDate").getText().toString());
        assertEquals("14:05", view(TextView.class, "IncidentTime").getText().toString());
        assertTrue(find(view(View.class, "RoomsAffected"), CheckBox.class, c -> "LNG".equals(c.getTag())).isChecked());
        assertEquals(3, view(Spinner.class, "MainRoom").getSelectedItemPosition());
        expand(1);
        field("Value (GBP)").setText("");                                    // an optional answer of a repeat cleared
        run.back();
        // A cleared optional answer is saved as an empty string, not left at the old value.
        assertEquals("", value("ItemValue"));
    }

    private static JSONObject element(JSONObject section, String name) throws Exception
    {
        // Finds an element by name in a section's Elements array, and fails the test when the name
        // is absent.
        JSONArray elements = section.getJSONArray("Elements");
        for (int i = 0; i < elements.length(); i++)
            if (elements.getJSONObject(i).getString("Element").equals(name))
                return elements.getJSONObject(i);
        fail(name + " not in " + section);
        return null;
    }

    private static String mediaStreamId(JSONObject section, String name) throws Exception
    {
        // The path is Values[0].MediaItems[0].MediaStreamId, the upload id of the first media
        // item.
        return element(section, name).getJSONArray("Values").getJSONObject(0).getJSONArray("MediaItems").getJSONObject(0).getString("MediaStreamId");
    }

    private static String value(JSONObject section, String name) throws Exception
    {
        return element(section, name).getJSONArray("Values").getJSONObject(0).getString("Value");
    }
}
