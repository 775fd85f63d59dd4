/*
 * Holds one child's record as mutable, nullable properties, with dates and age stored as strings.
 */
package Models

/**
 * This is a plain class, not a data class, so equality compares references.
 */
class ChildrenModels (
    var childId: Int?,
    var childFirstName: String?,
    var childLastName: String?,
    var childGender: String?,
    var childClass: String?,
    var childCode: String?,
    var childParent: String?,
    var childBirthDate: String?,
    var childNationality: String?,
    var childNationalityId: String?,
    var childPlaceOfBirth: String?,
    var childLanguages: String?,
    var childIdNumber: String?,
    var childJoinDate: String?,
    var childEndDate: String?,
    var childBloodType: String?,
    var childImage: String?,
    var childAge: String?
)
