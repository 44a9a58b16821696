/*
 * Shows a language list in a RecyclerView, gives the host's action bar a bold title and stores the
 * language code of the current configuration locale in a companion field that getLanguage returns.
 * onCreateView inflates the binding, then runs initView (toolbar title, accessibility label,
 * locale capture, list setup), then clears two lock flags in Constants before returning the root
 * view. onDestroyView drops the binding so the destroyed view hierarchy is not held.
 */
package app.about

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorbedex.dorbedex.R
import app.databinding.LanguageBinding
import com.meldeto.LanguageAdapter
import com.utilities.Constants
import com.utilities.Utils

class LanguageFragment : Fragment() {

    private var binding: LanguageBinding? = null
    /**
     * Non-null access to binding. It is valid only between the inflate in onCreateView and
     * onDestroyView, and it throws a NullPointerException outside that window.
     */
    private val mBinding get() = binding!!
    private lateinit var toolbar: Toolbar

    companion object {
        var TAG: String = LanguageFragment::class.java.simpleName
        /**
         * Empty until initView runs, then rewritten each time the view is created.
         */
        var currentLanguage = ""

        /**
         * Exposed to Java under the name getLanguage1. It returns whatever initView last stored.
         */
        @JvmName("getLanguage1")
        fun getLanguage(): String {
            return currentLanguage
        }
    }

    private fun setupRecyclerView() {
        mBinding.rvLanguage.layoutManager=LinearLayoutManager(context)
        // The adapter is built on the hosting activity, so requireActivity throws if the fragment
        // is detached.
        val adapter=LanguageAdapter(requireActivity())
        mBinding.rvLanguage.adapter=adapter

    }


    private fun setupToolbar(language: String) {
        (activity as AppCompatActivity?)?.supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            val word=language
            val spannable = SpannableString(word)
            spannable.setSpan(StyleSpan(Typeface.BOLD), 0, spannable.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setTitle(spannable)
        }
        toolbar.contentDescription=language
        // The content description and the heading flag make screen readers announce the title as a
        // heading.
        ViewCompat.setAccessibilityHeading(toolbar, true)

    }

    private fun initView() {
        toolbar = requireActivity().findViewById(R.id.toolbar)

        Utils.delegateAccessibility(mBinding.textViewSupportHours,getString(R.string.label_done)+getString(R.string.double_tap_to_continue))
        val string=requireActivity().resources.getString(R.string.language)

        setupToolbar(string)

        // Configuration.locale is the deprecated single-locale field and holds the primary locale.
        val currentLocale = resources.configuration.locale
        currentLanguage = currentLocale.language

        setupRecyclerView()



    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding= LanguageBinding.inflate(inflater, container, false)
        // initView reads mBinding, so it must run after the inflate above.
        initView()
        Constants.isLocked = false
        Constants.SHOW_PASS_LOCK = false


        return mBinding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding=null

    }
}
