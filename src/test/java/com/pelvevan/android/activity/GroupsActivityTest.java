package com.pelvevan.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pelvevan.android.R;
import com.pelvevan.android.testing.Await;
import com.pelvevan.android.testing.Backend;
import com.pelvevan.android.testing.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The group screens, signed in against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class GroupsActivityTest {
    /**
     * The application that Backend.signIn stores the owner in and that intents and resources are
     * built from.
     */
    private Application app;
    private Backend backend;
    /**
     * The owner's registration reply; its token and user id sign every helper request, and its
     * data holds "phone" and "email" lists whose first entries carry the more_id values used as
     * group details.
     */
    private JsonObject owner;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.installProviders();
        backend = Backend.start();
        owner = backend.register("olivegray", "Olive", "Gray", "2025550101", "secret12");
        // Stores the owner in the application, so screens built without extras act as this user.
        Backend.signIn(app, owner);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Posts to the endpoint with the owner's token and fails unless status is "1"; the whole reply
     * is the assertion message, so a failure shows what the server answered.
     */
    private JsonObject call(String path, JsonObject body) throws Exception {
        JsonObject reply = backend.post(path, Backend.token(owner), body);
        assertEquals(reply.toString(), "1", reply.get("status").getAsString());
        return reply;
    }

    /**
     * The tests treat index 0 of this list as the Default group and index 1 as the first group
     * they added.
     */
    private JsonArray myGroups() throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", Backend.userId(owner));
        return call("my_groups", body).getAsJsonArray("data");
    }

    private JsonObject details(String groupId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("group_id", groupId);
        return call("group_details", body).getAsJsonObject("data");
    }

    /** Creates a group on the server holding the given more_ids and returns its id. */
    private String createGroup(String name, String ids) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("user_id", Backend.userId(owner));
        body.addProperty("group_name", name);
        body.addProperty("group_ids", ids);
        call("create_group", body);
        for (int i = 0; i < myGroups().size(); i++) {
            JsonObject g = myGroups().get(i).getAsJsonObject();
            if (name.equals(g.get("group_name").getAsString())) {
                return g.get("user_group_id").getAsString();
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Relies on Default coming first in my_groups, as the list test also expects on screen.
     */
    private String defaultGroupId() throws Exception {
        return myGroups().get(0).getAsJsonObject().get("user_group_id").getAsString();
    }

    /**
     * Returns the more_id of the first entry in the owner's "phone" or "email" list; createGroup
     * takes such ids as group_ids, and "" means a group with no details.
     */
    private String ownerMoreId(String list) {
        return owner.getAsJsonObject("data").getAsJsonArray(list).get(0).getAsJsonObject().get("more_id").getAsString();
    }

    /** A friend who was given the group: the owner's request carries it, the friend accepts. */
    private JsonObject befriend(String username, String phone, String groupId) throws Exception {
        JsonObject friend = backend.register(username, "Finn", "Moss", phone, "secret12");
        backend.befriend(owner, groupId, friend, "");
        return friend;
    }

    /** Lays the list out and returns its rows once it holds count of them. */
    private List<View> rows(RecyclerView list, int count) throws Exception {
        return Await.until(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            list.layout(0, 0, 1080, list.getMeasuredHeight());
            if (list.getAdapter().getItemCount() != count || list.getChildCount() != count) {
                return null;
            }
            List<View> rows = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                rows.add(list.getChildAt(i));
            }
            return rows;
        }, 5000);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Idles the main looper after the click so the work started by the OK button runs before the
     * caller asserts.
     */
    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next intent
     * started, polled until one appears.
     */
    private static Intent nextStarted(Activity activity) throws Exception {
        return Await.until(() -> shadowOf(activity).getNextStartedActivity(), 5000);
    }

    @Test
    public void listShowsTheDefaultGroupFirstWithSwipeActionsAndOpensDetails() throws Exception {
        // Work holds one phone detail and alpha holds none; Work is created first, yet it is
        // listed after alpha.
        String work = createGroup("Work", ownerMoreId("phone"));
        createGroup("alpha", "");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, HomeActivity.getStartIntent(app)).setup().get();
        ((TabLayout) home.findViewById(R.id.tl_home_main)).getTabAt(4).select();
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.tv_settings_groups).performClick();
        // The home screen may have started other activities during setup, so intents for other
        // classes are taken off the queue and dropped (the lambda returns null for them) until the
        // GroupsActivity intent appears.
        Intent groups = Await.until(() -> {
            Intent next = shadowOf(home).getNextStartedActivity();
            return next == null || GroupsActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
        }, 5000);
        GroupsActivity activity = Robolectric.buildActivity(GroupsActivity.class, groups).setup().get();

        List<View> rows = rows(activity.findViewById(R.id.rv_groups), 3);
        assertEquals("Default", text(rows.get(0), R.id.tv_list_item_groups));
        assertEquals("alpha", text(rows.get(1), R.id.tv_list_item_groups));
        assertEquals("Work", text(rows.get(2), R.id.tv_list_item_groups));
        // The Default row hides its delete action, while an ordinary group shows it.
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.ivActionDelete).getVisibility());
        assertEquals(View.VISIBLE, rows.get(2).findViewById(R.id.ivActionDelete).getVisibility());

        rows.get(2).findViewById(R.id.ivActionEdit).performClick();
        Intent edit = nextStarted(activity);
        assertEquals(AddEditGroupActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(work, edit.getStringExtra("UserGroupId"));

        // Runs the main-thread work left by the edit click before the row itself is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        rows.get(2).findViewById(R.id.ll_list_item_groups).performClick();
        Intent open = nextStarted(activity);
        assertEquals(GroupDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(work, open.getStringExtra("UserGroupId"));
    }

    @Test
    public void creatingAGroupSendsTheNameAndTheSelectedDetails() throws Exception {
        GroupsActivity list = Robolectric.buildActivity(GroupsActivity.class, GroupsActivity.newIntent(app)).setup().get();
        shadowOf(list).clickMenuItem(R.id.menu_item_add_group);
        Intent add = nextStarted(list);
        // An empty UserGroupId is what opens the screen in create mode; editing passes a real
        // group id instead.
        assertEquals("", add.getStringExtra("UserGroupId"));

        ActivityController<AddEditGroupActivity> controller = Robolectric.buildActivity(AddEditGroupActivity.class, add).setup();
        AddEditGroupActivity activity = controller.get();
        // The two rows are the owner's phone and email details; the single checkbox clicked below
        // selects both, which is why the new group ends up with one of each.
        assertEquals(2, rows(activity.findViewById(R.id.rv_add_edit_group), 2).size());
        ((EditText) activity.findViewById(R.id.et_add_edit_group)).setText("Family");
        ((CheckBox) activity.findViewById(R.id.cb_add_edit_group)).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);

        assertTrue(Await.until(activity::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Robolectric does not return results by itself, so RESULT_OK is delivered by hand; that
        // makes the list reload and show Family after Default.
        shadowOf(list).receiveResult(add, Activity.RESULT_OK, null);
        assertEquals("Family", text(rows(list.findViewById(R.id.rv_groups), 2).get(1), R.id.tv_list_item_groups));
        JsonObject family = myGroups().get(1).getAsJsonObject();
        assertEquals("Family", family.get("group_name").getAsString());
        JsonObject data = details(family.get("user_group_id").getAsString());
        assertEquals(1, data.getAsJsonArray("phone").size());
        assertEquals(1, data.getAsJsonArray("email").size());
    }

    @Test
    public void editingAGroupLoadsItAndSavesTheChanges() throws Exception {
        String work = createGroup("Work", ownerMoreId("phone"));
        // The group is fetched after the screen opens, so the name field is polled until it shows
        // "Work".
        AddEditGroupActivity activity = Robolectric.buildActivity(AddEditGroupActivity.class,
                AddEditGroupActivity.createIntent(app, work)).setup().get();
        EditText name = activity.findViewById(R.id.et_add_edit_group);
        assertTrue(Await.until(() -> "Work".equals(name.getText().toString()), 5000));
        List<View> rows = rows(activity.findViewById(R.id.rv_add_edit_group), 2);
        // Row 0 is the phone detail the group was created with and is checked; row 1, the email,
        // is not.
        assertTrue(((CheckBox) rows.get(0).findViewById(R.id.cb_list_item_add_edit_group)).isChecked());
        assertFalse(((CheckBox) rows.get(1).findViewById(R.id.cb_list_item_add_edit_group)).isChecked());

        name.setText("Office");
        // Clicking the email row selects it, so once saved the group holds one email alongside its
        // new name.
        rows.get(1).findViewById(R.id.ll_list_item_add_edit_group).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);

        assertTrue(Await.until(activity::isFinishing, 5000));
        JsonObject data = details(work);
        assertEquals("Office", data.get("group_name").getAsString());
        assertEquals(1, data.getAsJsonArray("email").size());
    }

    @Test
    public void deletingAGroupAsksFirstThenReloadsTheList() throws Exception {
        createGroup("Work", "");
        GroupsActivity activity = Robolectric.buildActivity(GroupsActivity.class, GroupsActivity.newIntent(app)).setup().get();
        RecyclerView list = activity.findViewById(R.id.rv_groups);
        rows(list, 2).get(1).findViewById(R.id.ivActionDelete).performClick();

        // Deleting first opens a confirmation dialog; until OK is pressed the server still lists
        // both groups.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        assertEquals(2, myGroups().size());
        clickOk(confirm);

        // After OK the list reloads from the server and only Default is left.
        assertEquals("Default", text(rows(list, 1).get(0), R.id.tv_list_item_groups));
        assertEquals(1, myGroups().size());
    }

    @Test
    public void detailsShowTheGroupAndItsMembersOpenTheirProfiles() throws Exception {
        String work = createGroup("Work", ownerMoreId("email"));
        JsonObject friend = befriend("finnmoss", "2025550102", work);
        GroupDetailsActivity activity = Robolectric.buildActivity(GroupDetailsActivity.class,
                GroupDetailsActivity.newIntent(app, work)).setup().get();

        // The details screen uses the rv_add_edit_group list for the group's details; its single
        // row is the owner's email.
        List<View> rows = rows(activity.findViewById(R.id.rv_add_edit_group), 1);
        assertEquals("olivegray@example.org", text(rows.get(0), R.id.tv_list_item_add_edit_group_content));
        assertEquals("Work", ((TextView) activity.findViewById(R.id.tv_add_edit_group)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_group_users);
        Intent members = nextStarted(activity);
        GroupUserListActivity userList = Robolectric.buildActivity(GroupUserListActivity.class, members).setup().get();
        // The member list is titled with the group's name.
        assertEquals("Work", userList.getSupportActionBar().getTitle().toString());
        View row = rows(userList.findViewById(R.id.rv_group_user_details), 1).get(0);
        assertEquals("Finn Moss", text(row, R.id.tv_list_item_group_user_details_full_name));

        row.performClick();
        Intent profile = nextStarted(userList);
        assertEquals(SearchUserDetailsActivity.class.getName(), profile.getComponent().getClassName());
        // Tapping a member opens that user's profile, with the friend's id in the "UserId" extra.
        assertEquals(Backend.userId(friend), profile.getStringExtra("UserId"));
    }

    /** Opens the group's details, then its member list, and returns the members' full names. */
    private List<String> memberNames(String groupId) throws Exception {
        GroupDetailsActivity details = Robolectric.buildActivity(GroupDetailsActivity.class,
                GroupDetailsActivity.newIntent(app, groupId)).setup().get();
        assertTrue(Await.until(() -> details.detailsResponse != null, 5000));
        shadowOf(details).clickMenuItem(R.id.menu_item_group_users);
        GroupUserListActivity userList = Robolectric.buildActivity(GroupUserListActivity.class, nextStarted(details)).setup().get();
        RecyclerView list = userList.findViewById(R.id.rv_group_user_details);
        List<String> names = new ArrayList<>();
        for (View row : rows(list, details.detailsResponse.getData().getUserList().size())) {
            names.add(text(row, R.id.tv_list_item_group_user_details_full_name));
        }
        return names;
    }

    @Test
    public void anEmptyNameIsRefusedOnCreateAndOnEdit() throws Exception {
        AddEditGroupActivity create = Robolectric.buildActivity(AddEditGroupActivity.class,
                AddEditGroupActivity.createIntent(app, "")).setup().get();
        ((EditText) create.findViewById(R.id.et_add_edit_group)).setText("  ");
        shadowOf(create).clickMenuItem(R.id.menu_item_done);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.validation_please_enter_group_name),
                ((EditText) create.findViewById(R.id.et_add_edit_group)).getError().toString());
        assertFalse(create.isFinishing());
        assertEquals(1, myGroups().size());

        String work = createGroup("Work", "");
        AddEditGroupActivity edit = Robolectric.buildActivity(AddEditGroupActivity.class,
                AddEditGroupActivity.createIntent(app, work)).setup().get();
        EditText name = edit.findViewById(R.id.et_add_edit_group);
        assertTrue(Await.until(() -> "Work".equals(name.getText().toString()), 5000));
        name.setText("");
        shadowOf(edit).clickMenuItem(R.id.menu_item_done);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.validation_please_enter_group_name), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals("Work", details(work).get("group_name").getAsString());
    }

    @Test
    public void theDefaultGroupKeepsItsNameWhileItsDetailsChange() throws Exception {
        String home = defaultGroupId();
        AddEditGroupActivity activity = Robolectric.buildActivity(AddEditGroupActivity.class,
                AddEditGroupActivity.createIntent(app, home)).setup().get();
        EditText name = activity.findViewById(R.id.et_add_edit_group);
        assertTrue(Await.until(() -> "Default".equals(name.getText().toString()), 5000));
        assertFalse(name.isEnabled());
        List<View> rows = rows(activity.findViewById(R.id.rv_add_edit_group), 2);
        assertTrue(((CheckBox) activity.findViewById(R.id.cb_add_edit_group)).isChecked());

        rows.get(1).findViewById(R.id.ll_list_item_add_edit_group).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);

        assertTrue(Await.until(activity::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        JsonObject data = details(home);
        assertEquals("Default", data.get("group_name").getAsString());
        assertEquals(1, data.getAsJsonArray("phone").size());
        assertEquals(0, data.getAsJsonArray("email").size());
    }

    @Test
    public void aFriendMovedToAnotherGroupLeavesTheFirstGroupsMembers() throws Exception {
        String work = createGroup("Work", "");
        String family = createGroup("Family", "");
        JsonObject friend = befriend("finnmoss", "2025550102", work);
        assertEquals(Collections.singletonList("Finn Moss"), memberNames(work));

        JsonObject move = new JsonObject();
        move.addProperty("from_user_id", Backend.userId(owner));
        move.addProperty("to_user_id", Backend.userId(friend));
        move.addProperty("user_group_id", family);
        call("update_friend", move);

        assertEquals(Collections.emptyList(), memberNames(work));
        assertEquals(Collections.singletonList("Finn Moss"), memberNames(family));

        JsonObject delete = new JsonObject();
        delete.addProperty("group_id", family);
        call("delete_group", delete);
        assertEquals(Collections.singletonList("Finn Moss"), memberNames(defaultGroupId()));
    }

    /** Grants the image permissions and lets a camera, a gallery and a crop app answer the app's intents. */
    private void installImageApps() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        String[][] apps = {{MediaStore.ACTION_IMAGE_CAPTURE, null}, {Intent.ACTION_GET_CONTENT, "image/*"},
                {"com.android.camera.action.CROP", "image/*"}};
        for (String[] a : apps) {
            ComponentName component = new ComponentName("org.example.images", "org.example.images." + a[0]);
            pm.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(a[0]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if (a[1] != null) {
                filter.addDataType(a[1]);
            }
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    /** Picks the camera (0) or gallery (1) in the source dialog the image tap opens. */
    private Intent chooseImageSource(AddEditGroupActivity activity, int which) throws Exception {
        activity.findViewById(R.id.iv_add_edit_group).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
        sources.getListView().performItemClick(null, which, which);
        return nextStarted(activity);
    }

    /**
     * Reads the stream until read returns -1 and closes it through try-with-resources, even if
     * reading fails.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = stream.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Test
    public void aCameraPhotoIsCroppedThenUploadedWithTheNewGroup() throws Exception {
        installImageApps();
        AddEditGroupActivity activity = Robolectric.buildActivity(AddEditGroupActivity.class,
                AddEditGroupActivity.createIntent(app, "")).setup().get();
        Intent camera = chooseImageSource(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera is told to write to a FileProvider URI under the app's package authority, and
        // the crop intent then receives that same URI.
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getPackageName() + ".fileprovider", photo.getAuthority());

        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = nextStarted(activity);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo, crop.getData());

        Bitmap cropped = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // The cropped bitmap returned in the "data" extra is written to the Pictures directory in
        // external files, under the last path segment of the photo URI.
        byte[] written = read(new FileInputStream(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getLastPathSegment())));
        assertTrue(written.length > 0);
        // A camera opened again and cancelled keeps the cropped photo and leaves no empty file.
        Intent again = chooseImageSource(activity, 0);
        shadowOf(activity).receiveResult(again, Activity.RESULT_CANCELED, null);
        Uri unused = again.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertFalse(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), unused.getLastPathSegment()).exists());

        ((EditText) activity.findViewById(R.id.et_add_edit_group)).setText("Photos");
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        assertTrue(Await.until(activity::isFinishing, 5000));
        // The new group sits at index 1 after Default, and its group_image URL serves exactly the
        // bytes written after the crop.
        String image = myGroups().get(1).getAsJsonObject().get("group_image").getAsString();
        assertArrayEquals(written, read(new URL(image).openStream()));
    }

    @Test
    public void aGalleryPickIsCopiedAndSentToCropThroughTheFileProvider() throws Exception {
        installImageApps();
        AddEditGroupActivity activity = Robolectric.buildActivity(AddEditGroupActivity.class,
                AddEditGroupActivity.createIntent(app, "")).setup().get();
        Intent chooser = chooseImageSource(activity, 1);
        // The gallery request goes out wrapped in a chooser, and the GET_CONTENT intent is read
        // from its EXTRA_INTENT.
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());

        Uri picked = Uri.parse("content://org.example.images/photo/7");
        byte[] pixels = {1, 2, 3, 4};
        // Registers the bytes behind the picked content URI with the shadow content resolver, so
        // the app can read them when the result arrives.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(pixels));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        Intent crop = nextStarted(activity);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(app.getPackageName() + ".fileprovider", crop.getData().getAuthority());
        // The picked image is copied into the cache directory and handed to crop through a
        // FileProvider URI, with its bytes unchanged.
        assertArrayEquals(pixels, read(new FileInputStream(new File(app.getCacheDir(), crop.getData().getLastPathSegment()))));
    }

    @Test
    public void aCancelledCameraSendsNoImage() throws Exception {
        installImageApps();
        AddEditGroupActivity activity = Robolectric.buildActivity(AddEditGroupActivity.class,
                AddEditGroupActivity.createIntent(app, "")).setup().get();
        // The camera request is cancelled before the group is saved, and the server then reports
        // an empty group_image for the new group.
        shadowOf(activity).receiveResult(chooseImageSource(activity, 0), Activity.RESULT_CANCELED, null);

        ((EditText) activity.findViewById(R.id.et_add_edit_group)).setText("Photos");
        shadowOf(activity).clickMenuItem(R.id.menu_item_done);
        assertTrue(Await.until(activity::isFinishing, 5000));
        assertEquals("", myGroups().get(1).getAsJsonObject().get("group_image").getAsString());
    }
}
