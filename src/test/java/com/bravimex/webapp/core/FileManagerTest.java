/*
 * Checks the features that hand work to a separate file-browser package: moving the workspace,
 * exporting files and importing files. Without that package each feature shows a dialog whose
 * positive button starts an ACTION_VIEW intent. With it installed, the bridge starts the package's
 * picker or save-as activity. The test then returns a result with receiveResult and idles, so the
 * activity's result handling can answer the page.
 */
package com.bravimex.webapp.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

public class FileManagerTest extends AppTestBase {

    /**
     * Only registers the package name with the shadow package manager, which is enough for the app
     * to treat the file manager as present.
     */
    private static void installFileManager() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.bravimex.apps.filebrowser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void withoutTheFileManagerEachFeatureNagsForIt() {
        launch();
        // The dialog names the feature that needs the file manager, and its positive button opens
        // a view intent.
        bridge().moveWorkspace();
        Dialog nag = latestDialog();
        assertTrue(message(nag).startsWith("The Move Workspace feature in Web App Core requires"));
        click(nag, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, startedIntent().getAction());

        // Text and byte exports share the Export File message; import has its own.
        bridge().exportFile("notes.txt", "hello");
        assertTrue(message(latestDialog()).startsWith("The Export File feature"));
        bridge().exportFileBytes("notes.bin", new byte[]{1});
        assertTrue(message(latestDialog()).startsWith("The Export File feature"));
        bridge().importFile("txt");
        assertTrue(message(latestDialog()).startsWith("The Import File feature"));
    }

    @Test
    public void movedWorkspaceBecomesTheAppFolder() {
        installFileManager();
        launch();
        bridge().moveWorkspace();
        // The picker is started by explicit class name in folder mode.
        Intent picker = startedIntent();
        assertEquals("com.bravimex.apps.filebrowser.PickerDialog", picker.getComponent().getClassName());
        assertEquals("folder", picker.getStringExtra("picker_method"));

        File folder = new File(activity.getFilesDir(), "moved");
        // A successful pick makes the chosen folder the workspace: the page gets true and an audio
        // subfolder is created there.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(folder)));
        idle();
        assertEquals("javascript:workspaceChangeCallback(true);", page());
        assertTrue(new File(folder, "audio").isDirectory());
        bridge().saveFile("game.sav", "1");
        assertTrue(new File(folder, "game.sav").exists());
        // Later saves land in the new folder, and its path is stored in prefs so later launches
        // use it.
        assertEquals(folder.getPath(), activity.getSharedPreferences("prefs", 0).getString("custom_app_folder_location", null));

        bridge().moveWorkspace();
        // A cancelled pick sends false to the page.
        shadowOf(activity).receiveResult(startedIntent(), Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("javascript:workspaceChangeCallback(false);", page());
    }

    @Test
    public void exportHandsTheFileToTheSaveAsDialog() throws Exception {
        installFileManager();
        launch();
        // The current theme colour is passed to the save-as dialog.
        bridge().setTheme("#336699");
        idle();
        bridge().exportFile("notes.txt", "hello");
        Intent saveAs = startedIntent();
        assertEquals("com.bravimex.apps.filebrowser.SaveAsDialog", saveAs.getComponent().getClassName());
        Bundle extras = saveAs.getExtras();
        // The name is split at its last dot into default_name and allowed_types, and the content
        // goes to tmpexport.tmp, shared through the app's FileProvider authority.
        assertEquals("notes", extras.getString("default_name"));
        assertEquals("txt", extras.getString("allowed_types"));
        assertEquals("#336699", extras.getString("theme_color"));
        assertEquals(activity.getString(R.string.wac_file_provider), saveAs.getData().getAuthority());
        assertEquals("hello", new String(Files.readAllBytes(new File(activity.getFilesDir(), "tmpexport.tmp").toPath())));

        // Each export rewrites the same temp file, which now holds just the 2 bytes.
        bridge().exportFileBytes("picture.png", new byte[]{7, 8});
        assertEquals("png", startedIntent().getStringExtra("allowed_types"));
        assertEquals(2, new File(activity.getFilesDir(), "tmpexport.tmp").length());
        // Only the last dot splits, so "notes.v2.txt" gives "notes.v2" and "txt".
        bridge().exportFile("notes.v2.txt", "hello");
        extras = startedIntent().getExtras();
        assertEquals("notes.v2", extras.getString("default_name"));
        assertEquals("txt", extras.getString("allowed_types"));
    }

    @Test
    public void importedFileReachesThePage() throws Exception {
        installFileManager();
        launch();
        // The picker runs in file mode, limited to the requested type.
        bridge().importFile("txt");
        Intent picker = startedIntent();
        assertEquals("file", picker.getStringExtra("picker_method"));
        assertEquals("txt", picker.getStringExtra("allowed_types"));

        File file = new File(activity.getCacheDir(), "notes");
        FileWriter out = new FileWriter(file);
        // A quote and a backslash test that the content reaches the page unchanged.
        out.write("it's C:\\done");
        out.close();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        // The page is notified with evaluated JavaScript rather than a loaded URL, and then reads
        // the name and content through the bridge.
        assertEquals("javascript:notifyImportReady();", shadowOf(webView()).getLastEvaluatedJavascript());
        // The picked file has no extension, and the reported name "notes.txt" ends with the
        // requested type.
        assertEquals("notes.txt", bridge().getImportName());
        assertEquals("it's C:\\done\n", bridge().getImportContent());
    }
}
