/*
 * Replaces two methods of the framework's FileBackupHelperBase under Robolectric.
 * performBackup_checked walks files and keys together, so keys[i] names files[i]. Each existing
 * regular file becomes one entity holding its full bytes, and oldState and newState are neither
 * read nor written. writeFile buffers a restored entity fully in memory, then overwrites the
 * target file with it.
 */
package device;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native part of Android's FileBackupHelperBase (under SharedPreferencesBackupHelper
 * and FileBackupHelper), which the host lacks: backup writes each file whole as one entity under its
 * key, restore writes an entity back to its file. The old state is not compared: every backup is full.
 * For tests that drive a backup agent as the system does (@Config(shadows = ...)).
 */
@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class ShadowFileBackupHelperBase {

    @Implementation
    protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState, String[] files, String[] keys) throws IOException {
        for (int i = 0; i < files.length; i++) {
            File file = new File(files[i]);
            // Missing files and directories are skipped, so no entity is written for them.
            if (!file.isFile()) continue;
            byte[] bytes = Files.readAllBytes(file.toPath());
            // The size in the header must equal the bytes written next: a 10-byte file gives
            // header (key, 10) followed by exactly those 10 bytes.
            data.writeEntityHeader(keys[i], bytes.length);
            data.writeEntityData(bytes, bytes.length);
        }
    }

    @Implementation
    protected boolean writeFile(File f, BackupDataInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns 0 or -1; a 9000-byte entity arrives as 4096 + 4096 + 808 bytes.
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        // Creates missing parent folders, so a restore into a fresh data folder can still write
        // the file.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes.toByteArray());
        }
        // Always reports success; an I/O failure leaves as an IOException instead.
        return true;
    }
}
