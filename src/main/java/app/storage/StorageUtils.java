/*
 * Finds storage volume paths on the device and derives an app storage directory from them.
 * getVolumePaths first asks StorageManager, by reflection in getVolumes, for volume paths that
 * exist on disk, and falls back to a fixed list of common mount points. getStorageDir takes the
 * first path found or the platform external storage directory, and hasStorage and createAppDir
 * build on the same lookup. It also reads the telephony device id.
 */
package app.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StorageUtils {
    /**
     * Checked in this order when reflection yields nothing, so the first existing entry becomes
     * getStorageDir's result.
     */
    private static final String[] SD_PATHS = new String[] {"/mnt/sdcard",
            "/mnt/sdcard/sdcard2", "/mnt/sdcard2", "/mnt/extrasd_bind",
            "/mnt/sdcard/external_sd", "/mnt/extSdCard", "/mnt/extsd", "/mnt/usbhost1",
            "/storage/sdcard1"
            };

    public static class VolumeInfo {
        /**
         * Only the path is kept; the id and description arguments are not stored.
         */
        public VolumeInfo(String volumeId, String vpath, String description) {
            path = vpath;
        }
        
        String path;
    }

    public static void createAppDir(Context context) {
        // The appdata folder is created only when some volume path exists; the path lookup runs
        // twice, once here and once in getStorageDir.
        if (StorageUtils.hasStorage(context)) {
            String sdPath = StorageUtils.getStorageDir(context).getAbsolutePath();
            String appDir = sdPath + "/appdata";
            File fileDir = new File(appDir);
            if(!fileDir.exists())
            {
                fileDir.mkdirs();
            }
        }
    }
    
    /**
     * 获取系统中所有存储设备各分区路径
     * @return 各分区路径（数组）
     */
    public static String[] getVolumePaths(Context context, boolean mountedOnly) {
        // A non-null result from getVolumes holds at least one path, so the fixed list is
        // consulted only when reflection found nothing.
        List<VolumeInfo> volumes = StorageUtils.getVolumes(context, mountedOnly);
        if (volumes != null) {
            String[] paths = new String[volumes.size()];
            for (int i = 0; i < paths.length; i++) {
                paths[i] = volumes.get(i).path;
            }
            return paths;
        }
        ArrayList<String> filteredSDPaths = new ArrayList<String>();
        for (String path : SD_PATHS) {
            File f = new File(path);
            if (f.exists()) {
                filteredSDPaths.add(path);
            }
        }
        if (filteredSDPaths.size() > 0) {
            String[] paths = new String[filteredSDPaths.size()];
            for (int i = 0, j = paths.length; i < j; i++) {
                paths[i] = filteredSDPaths.get(i);
            }
            return paths;
        }
        // Null, not an empty array, when no path is found; callers test for null.
        return null;
    }

    public static String getDeviceId2(Context context) {
        String imei = null;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.CUPCAKE) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                imei = tm.getDeviceId();
            } else {
                imei = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            }
        } catch (Exception e) { }
        return imei;
    }

    static List<VolumeInfo> getVolumes(Context context, boolean mountedOnly) {
        if (context == null) {
            return null;
        }
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        if (sm == null) {
            return null;
        }

        ArrayList<VolumeInfo> volumes = null;
        try {
            // getMethod throws NoSuchMethodException when a device lacks these methods, which
            // lands in the outer catch.
            Method gv = sm.getClass().getMethod("getVolumePaths");
            String[] vpaths = null;
            if (gv != null) {
                vpaths = (String[]) gv.invoke(sm);
            }
            Method gvl = sm.getClass().getMethod("getVolumeList");
            Object[] vols = null;
            if (gvl != null) {
                vols = (Object[]) gvl.invoke(sm);
            }
            // Both arrays are needed; entries are paired by index up to the shorter length, so 3
            // volumes and 2 paths give 2 pairs.
            if (vols != null && vols.length > 0 && vpaths != null && vpaths.length > 0) {
                Class<?> svClass = Class.forName("android.os.storage.StorageVolume");
                Method getDescription = null;
                try {
                    getDescription = svClass.getMethod("getDescription");
                } catch (Exception e) { /* Ignore */}
                Method getPath = null;
                try {
                    getPath = svClass.getMethod("getPath");
                } catch (Exception e) { /* Ignore */}
                for (int i = 0, j = Math.min(vols.length, vpaths.length); i < j; i++) {
                    if (volumes == null) {
                        volumes = new ArrayList<VolumeInfo>();
                    }
                    String description = null;
                    if (getDescription != null) {
                        description = (String) getDescription.invoke(vols[i]);
                    }
                    String path = null;
                    if (getPath != null) {
                        path = (String) getPath.invoke(vols[i]);
                    }
                    // A volume is kept only when its path is known and exists on disk; vpaths[i]
                    // is passed as the id.
                    if (path != null && (new File(path)).exists()) {
                        volumes.add(new VolumeInfo(vpaths[i], path, description));
                    }
                }
            }
        } catch (Exception e) {
            // 已找到的分区仍然返回
            e.printStackTrace();
        }
        // An empty list becomes null so getVolumePaths knows to try the fixed paths.
        if (volumes == null || volumes.size() <= 0) {
            return null;
        }
        return volumes;
    }
    

    public static File getStorageDir(Context context) {
        String[] sp = getVolumePaths(context, true);
        if (sp != null) {
            // Uses the first path, which follows reflection order or SD_PATHS order.
            return new File(sp[0]);
        }
        return Environment.getExternalStorageDirectory();
    }
    
    /** 是否安装SD卡 */
    public static boolean hasStorage(Context context) {
        String[] sp = getVolumePaths(context, true);
        // False when getVolumePaths returns null or no paths.
        return (sp != null && sp.length > 0);
    }
}
