/*
 * Holds one activity entry as mutable, nullable properties, with dates, times and image references
 * stored as strings.
 */
package Models

/**
 * This is a plain class, not a data class, so equality compares references.
 */
class ActivitiesModels (
    var activitiesId: Int?,
    var activitiesType: String?,
    var childFirstName: String?,
    var childImage: String?,
    var typeImage: String?,
    var acitivityImage: String?,
    var notes: String?,
    var activitiesTime: String?,
    var gender: String?,
    var summary: String?,
    var activitiesDate: String?,
)
