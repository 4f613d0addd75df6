package sollerix.toponavigator.maps.data;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The root folders of the storage volumes the device offers (internal shared storage, SD cards, USB drives).
 */
public class StoragePaths {

	/** Lists the mounted storage volumes; with writableOnly only those the app may write to */
	@SuppressLint("NewApi")
	public static List<String> getStoragePaths(Context context, boolean writableOnly) {
		List<String> paths = new ArrayList<String>();
		StorageManager manager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		if (manager == null)
			return paths;
		try {
			if (Build.VERSION.SDK_INT >= 30) {
				for (StorageVolume volume : manager.getStorageVolumes()) {
					if (isMounted(volume, writableOnly))
						addPath(paths, volume.getDirectory(), writableOnly);
				}
			} else {
				// Before API 30 the volume folders are only given by StorageManager.getVolumeList / StorageVolume.getPath
				Method getVolumeList = manager.getClass().getMethod("getVolumeList");
				Object[] volumes = (Object[]) getVolumeList.invoke(manager);
				if (volumes != null) {
					for (Object volume : volumes) {
						String path = (String) volume.getClass().getMethod("getPath").invoke(volume);
						if (path != null)
							addPath(paths, new File(path), writableOnly);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return paths;
	}

	@TargetApi(24)
	private static boolean isMounted(StorageVolume volume, boolean writableOnly) {
		String state = volume.getState();
		return Environment.MEDIA_MOUNTED.equals(state) ||
				(!writableOnly && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
	}

	private static void addPath(List<String> paths, File dir, boolean writableOnly) {
		if (dir == null || !dir.isDirectory())
			return;
		if (writableOnly && !dir.canWrite())
			return;
		String path = dir.getAbsolutePath();
		if (!paths.contains(path))
			paths.add(path);
	}
}
