/*
 * Stores an icon resource id, a title and a value privately and returns each one unchanged through
 * its getter.
 */
package Models

/**
 * One row of ChildBasicInformationAdapters: an icon (drawable id), a title and a value.
 */
class basicInformationModels(private val image: Int, private val title: String, private val value: String) {
    fun getImage(): Int = image
    fun getTitle(): String = title
    fun getValue(): String = value
}
