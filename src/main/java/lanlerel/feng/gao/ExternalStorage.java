/*
 * Builds a map with the primary external storage directory under SD_CARD. When the mount table
 * shows a second readable directory, it goes under EXTERNAL_SD_CARD. Only mounts of type vfat,
 * exfat, sdcardfs or fuse under /storage/ or /mnt/media_rw/ count, and the primary and emulated
 * paths are excluded. An IOException is printed and the primary entry is still returned.
 */
package lanlerel.feng.gao;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds the mounted storage from the mount table: "sdcard" is the primary storage and
 * "externalSdCard" a removable card, when one is mounted.
 */
public class ExternalStorage {

	public static final String SD_CARD = "sdcard";
	public static final String EXTERNAL_SD_CARD = "externalSdCard";

	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> map = new HashMap<String, File>();
		File primary = Environment.getExternalStorageDirectory();
		map.put(SD_CARD, primary);
		try {
			BufferedReader in = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = in.readLine()) != null) {
				// device mount-point type options ...
				String[] fields = line.split(" ");
				if (fields.length < 3 || !fields[2].matches("vfat|exfat|sdcardfs|fuse"))
					continue;
				File mount = new File(fields[1]);
				// The containsKey check keeps the first matching mount when several qualify.
				if ((fields[1].startsWith("/storage/") || fields[1].startsWith("/mnt/media_rw/"))
						&& mount.isDirectory() && mount.canRead() && !mount.equals(primary)
						&& !fields[1].contains("emulated") && !map.containsKey(EXTERNAL_SD_CARD))
					map.put(EXTERNAL_SD_CARD, mount);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return map;
	}
}
