/*
 * Copies each constructor value unchanged into a read-only property. All of them may be null,
 * including the type and entity id.
 */
package Models

/**
 * One notification of NotificationFragment's list; type and entityId say what it opens.
 */
class NotifcationModel(id: Int?, title: String?, content: String?, createdAt: String?, type: String?, entityId: Int?) {
    val notificationId = id
    val notificationTitle = title
    val notificationDescription = content
    val notificationDate = createdAt
    val notificationType = type
    val notificationEntityID = entityId
}
