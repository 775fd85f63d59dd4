/*
 * Extension functions that give Kotlin callers getX() names for the ActivitiesModels properties.
 * Each one returns its property unchanged, so the adapter can keep its getter-style calls.
 * Renaming a property means changing it here too.
 */
package Adapters

import Models.ActivitiesModels

/*
 * The getters that ActivitiesAdapter calls on ActivitiesModels, whose Kotlin properties offer no
 * getX() to Kotlin callers.
 */
fun ActivitiesModels.getActivitiesId() = activitiesId
fun ActivitiesModels.getActivitiesType() = activitiesType
fun ActivitiesModels.getChildFirstName() = childFirstName
fun ActivitiesModels.getChildImage() = childImage
fun ActivitiesModels.getTypeImage() = typeImage
fun ActivitiesModels.getAcitivityImage() = acitivityImage
fun ActivitiesModels.getNotes() = notes
fun ActivitiesModels.getActivitiesTime() = activitiesTime
fun ActivitiesModels.getGender() = gender
fun ActivitiesModels.getSummary() = summary
fun ActivitiesModels.getActivitiesDate() = activitiesDate
