/*
 * Keeps the constructor values as read-only properties. The id and name are never null, while the
 * image and gender may be.
 */
package Models

/**
 * A child offered by SingleSelectField's list (CustomAdapter): id, name, image file and gender.
 */
class CustomViewModel(childrenID: Int, childrenName: String, imageCode: String?, gender: String?) {
    val childId = childrenID
    val childName = childrenName
    val childImage = imageCode
    val childGender = gender
}
