/*
 * Builds protobuf process records from ActivityManager's running-process list, keeping only
 * processes that share the app's uid. getCurrentProcess looks up the calling pid in that list and,
 * when it is absent, builds a fallback record from the platform-reported process name with
 * importance 0.
 */
package app.process

import report.ProcessProto
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build

object ProcessInfoHelper {
    /**
     * Returns an empty name below API 28, and on API 28–32 when Application.getProcessName gives
     * null.
     */
    private fun currentProcessName(): String {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                android.os.Process.myProcessName()

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                Application.getProcessName() ?: ""

            else ->
                ""
        }
    }

    fun newRecord(
        processName: String,
        pid: Int,
        importance: Int,
    ) = buildRecord(processName, pid, importance)

    /**
     * Fields left out default to 0 or false, so newRecord always marks the record as not main.
     */
    fun buildRecord(
        processName: String,
        pid: Int = 0,
        importance: Int = 0,
        isMainProcess: Boolean = false,
    ) = ProcessProto.Snapshot.Process.Info.Record
        .newBuilder()
        .setProcessName(processName)
        .setPid(pid)
        .setImportance(importance)
        .setIsMainProcess(isMainProcess)
        .build()

    fun getProcessesForUid(context: Context): List<ProcessProto.Snapshot.Process.Info.Record> {
        val uid = context.applicationInfo.uid
        val mainProcessName = context.applicationInfo.processName
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A missing service or null list yields an empty result. A process counts as main when its
        // name equals the application's declared process name.
        return manager?.runningAppProcesses
            .orEmpty()
            .filterNotNull()
            .filter { it.uid == uid }
            .map {
                buildRecord(
                    processName = it.processName,
                    pid = it.pid,
                    importance = it.importance,
                    isMainProcess = it.processName == mainProcessName,
                )
            }
    }

    fun getCurrentProcess(context: Context): ProcessProto.Snapshot.Process.Info.Record {
        val currentPid = android.os.Process.myPid()
        return getProcessesForUid(context)
            .firstOrNull { it.pid == currentPid }
            // Fallback if we can't find our own pid
            ?: newRecord(
                processName = currentProcessName(),
                pid = currentPid,
                importance = 0,
            )
    }
}
