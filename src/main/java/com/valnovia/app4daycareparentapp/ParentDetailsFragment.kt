/*
 * Shows one parent's profile. The picture is loaded from a URL built from the day care code and
 * the parentImage argument, and the name goes into a TextView. Ten more argument values become
 * icon-title-value rows of a RecyclerView through ChildBasicInformationAdapters. Everything is
 * read once, on the first onViewCreated, and every value goes through arg, so a missing argument
 * shows as empty instead of failing.
 */
package com.valnovia.app4daycareparentapp

import Adapters.ChildBasicInformationAdapters
import Models.basicInformationModels
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

/**
 * A parent's picture, name and fields, all from the arguments ChildDetailsFragment passes; each
 * field is a row of icon, title and value.
 */
class ParentDetailsFragment : Fragment() {

    private lateinit var globalVariableClass: GlobalVariableClass
    /**
     * Stops the rows and the image from being built again when the cached view is created a second
     * time.
     */
    private var viewCreated = false
    private var viewFragment: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated once and returned as the same view on every later call.
        if (viewFragment == null)
            viewFragment = inflater.inflate(R.layout.parent_details_fragment, container, false)
        return viewFragment
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!viewCreated) {
            viewCreated = true
            super.onViewCreated(view, savedInstanceState)
            setHasOptionsMenu(false)
            // Must be set before the image URL below, which reads dayCareCode from it.
            globalVariableClass = activity?.application as GlobalVariableClass

            // The URL is the uploads base, the day care code, "/small/" and the file name. An
            // empty parentImage still produces a URL ending in "/small/", and a failed load shows
            // no_profile_image.
            Picasso.get().load("https://portal.example/uploads/" + globalVariableClass.dayCareCode + "/small/" + arg("parentImage"))
                ?.fit()?.centerInside()
                ?.placeholder(R.drawable.loading_remote_images)?.error(R.drawable.no_profile_image)
                ?.into(view.findViewById<RoundedImageView>(R.id.parentDetailsImage))
            view.findViewById<TextView>(R.id.parentDetailsName)?.text = arg("parentName")

            view.findViewById<RecyclerView>(R.id.parentDetailsRecyclerView)?.apply {
                layoutManager = LinearLayoutManager(activity)
                // Rows appear in this order. The values are copied in at creation, so later
                // changes to the arguments are not shown. The mobile and phone rows share the
                // id_number icon.
                adapter = ChildBasicInformationAdapters(arrayListOf(
                    basicInformationModels(R.drawable.gender, getString(R.string.gender), arg("parentGender")),
                    basicInformationModels(R.drawable.birth_date_icon, getString(R.string.birthDate), arg("parentBirthDate")),
                    basicInformationModels(R.drawable.nationality, getString(R.string.nationality), arg("parentNationality")),
                    basicInformationModels(R.drawable.nationality_id, getString(R.string.nationalityId), arg("parentNationalityId")),
                    basicInformationModels(R.drawable.birth, getString(R.string.placeOfBirth), arg("parentPlaceOfBirth")),
                    basicInformationModels(R.drawable.id_number, getString(R.string.parentMobileNumber), arg("parentMobileNumber")),
                    basicInformationModels(R.drawable.id_number, getString(R.string.parentPhoneNumber), arg("parentPhoneNumber")),
                    basicInformationModels(R.drawable.baby_boy, getString(R.string.parentRelation), arg("relation")),
                    basicInformationModels(R.drawable.join_date, getString(R.string.parentEmployerName), arg("parentEmployerName")),
                    basicInformationModels(R.drawable.blood, getString(R.string.blood), arg("parentBloodType"))), activity)
            }
        }
    }

    /**
     * A missing argument reads as "".
     */
    private fun arg(key: String): String = arguments?.getString(key, "") ?: ""
}
