package com.selterio.anyfield.mapgocollection

/**
 * The message is fixed, and no cause is attached.
 */
class FieldLocationPermissionException : IllegalStateException("定位权限已关闭，作业已停止。")
