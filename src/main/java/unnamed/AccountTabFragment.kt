/*
 * Builds the account tab: when the view is created it fills the header from the view model's user
 * info, attaches a click handler to each menu row, and shows or hides rows according to flags read
 * from the view model. The header is drawn by updateUserInfo. That method runs at view creation
 * and again each time the event bus delivers UserInfoChanged, re-reading the user info from the
 * view model every time. Every view lookup goes through requireView(), so these methods only work
 * while the fragment's view exists.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.ralvalix.pegasus.ui.about.AboutActivity
import com.ralvalix.pegasus.ui.emergency.EmergencyActivity
import com.ralvalix.pegasus.ui.events.EventsActivity
import com.ralvalix.pegasus.ui.home.singlemenu.MenuInboxActivity
import com.ralvalix.pegasus.ui.home.singlemenu.MenuPaymentActivity
import com.ralvalix.pegasus.ui.home.singlemenu.MyBookActivity
import com.ralvalix.pegasus.ui.point.PointActivity
import com.ralvalix.pegasus.ui.profile.ProfileActivity
import com.ralvalix.pegasus.ui.promo.PromoActivity
import com.ralvalix.pegasus.ui.refer.ReferActivity
import com.qupworld.applecabs.R
import com.qupworld.lib.ui.TextView
import com.squareup.otto.Subscribe
import de.hdodenhof.circleimageview.CircleImageView
import javax.inject.Inject

class AccountTabFragment @Inject constructor() : BaseFragment<BookPresenter>() {
    /**
     * Can run many times on the same views, so each branch calls both show() and hide() to undo
     * the state left by an earlier call.
     */
    @SuppressLint("SetTextI18n")
    fun updateUserInfo(userInfo: UserInfo?) {
        // A null user info finishes the host activity instead of drawing an empty header. If the
        // fragment has no activity, it just returns.
        if (userInfo == null) {
            activity?.finish()
            return
        }
        //update UI UserInfo
        requireView().findViewById<TextView>(R.id.tvTextPersonal).text = String.format("%s %s", userInfo.firstName, userInfo.lastName)

        // Only a rank of exactly 1 shows imvVIP. Any other value, including 0, hides it.
        if (userInfo.rank == 1) {
            requireView().findViewById<AppCompatImageView>(R.id.imvVIP).show()
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.imvVIP).hide()
        }
        val supportId = userInfo.supportId
        // Null and "" both take the hide branch. The label, the view6 divider and the copy icon
        // are always switched together.
        if (!supportId.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvSupportId).show()
            requireView().findViewById<View>(R.id.view6).show()
            requireView().findViewById<AppCompatImageView>(R.id.imvCopy).show()
            requireView().findViewById<TextView>(R.id.tvSupportId).text = String.format("%s:%s", getString(R.string.support_id), userInfo.supportId)
            // The clipboard receives the bare supportId, not the label text. For supportId "A1",
            // the label reads "<support_id>:A1" but the clip holds "A1".
            requireView().findViewById<AppCompatImageView>(R.id.imvCopy).setOnClick {
                val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("SupportId", userInfo.supportId)
                clipboard.setPrimaryClip(clip)
                requireActivity().showToast(R.string.copied, false)
            }
        } else {
            requireView().findViewById<AppCompatImageView>(R.id.imvCopy).hide()
            requireView().findViewById<View>(R.id.view6).hide()
            requireView().findViewById<TextView>(R.id.tvSupportId).hide()
        }
        //avatar
        if (!TextUtils.isEmpty(userInfo.avatar)) {
            // buildAvatarUrl combines the stored avatar value with the view model's image base
            // URL.
            val url = userInfo.avatar?.buildAvatarUrl(viewModel!!.getImageBaseUrl())
            // The image loads as a bitmap. ImageLoadListener returns false from both callbacks, so
            // Glide still places the image into the circular view itself.
            Glide.with(activity).load(url).asBitmap()
                    .listener(ImageLoadListener())
                    .into(requireView().findViewById<CircleImageView>(R.id.imvAvatarProfile))
        }
    }

    /**
     * setup menu items
     */
    fun setupMenuItems() {
        // When isGuest() is false, the activity, payment and inbox rows and their dividers get
        // hide(). The click listeners below are attached in both cases.
        if (!viewModel!!.isGuest()) {
            requireView().findViewById<TextView>(R.id.tvMyActivity).hide()
            requireView().findViewById<View>(R.id.viewMyActivity).hide()
            requireView().findViewById<TextView>(R.id.tvPayment).hide()
            requireView().findViewById<View>(R.id.viewPayment).hide()
            requireView().findViewById<TextView>(R.id.tvInbox).hide()
            requireView().findViewById<View>(R.id.viewInbox).hide()
        }
        requireView().findViewById<TextView>(R.id.tvMyActivity).setOnClick {
            startActivity(Intent(context, MyBookActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.tvPayment).setOnClick {
            startActivity(Intent(context, MenuPaymentActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.tvInbox).setOnClick {
            startActivity(Intent(context, MenuInboxActivity::class.java))
        }
    }

    /**
     * The event's contents are ignored. The handler re-reads the user info from the view model, so
     * a null there finishes the activity.
     */
    @Subscribe
    fun onUserInfoChanged(event: UserInfoChanged) {
        updateUserInfo(viewModel?.getUserInfo())
    }


    override fun getLayoutId(): Int
        = R.layout.account_tab
    /**
     * open points
     */
    fun openPoints() {
        // Used as the click target of the membership row.
        startActivity(Intent(requireContext(), PointActivity::class.java))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //update userInfo
        updateUserInfo(viewModel?.getUserInfo())
        // The avatar, the name and the view-profile row all open the same ProfileActivity.
        requireView().findViewById<CircleImageView>(R.id.imvAvatarProfile).setOnClick {
            startActivity(Intent(activity, ProfileActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.tvTextPersonal).setOnClick {
            startActivity(Intent(activity, ProfileActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.tvTextViewProfile).setOnClick {
            startActivity(Intent(activity, ProfileActivity::class.java))
        }
        requireView().findViewById<TextView>(R.id.tvPromo).setOnClick {
            // The promo is read when the row is clicked, not when the view is created.
            // PromoActivity is started for a result under request code 33.
            val promo = viewModel!!.getPromoData().promo
            val request = PromoIntent("home", "", promo, null)
            startActivityForResult(PromoActivity.createIntent(requireActivity(), request), 33)
        }
        requireView().findViewById<TextView>(R.id.tvRefer).setOnClick {
            startActivity(Intent(activity, ReferActivity::class.java))
        }
        // The emergency row gets a listener only when enabled. Otherwise the row and its view3
        // divider are hidden.
        if (viewModel!!.isEmergencyEnabled()) {
            requireView().findViewById<TextView>(R.id.tvEmergency).setOnClick {
                startActivity(Intent(activity, EmergencyActivity::class.java))
            }
        } else {
            requireView().findViewById<TextView>(R.id.tvEmergency).hide()
            requireView().findViewById<View>(R.id.view3).hide()
        }
        requireView().findViewById<TextView>(R.id.tvAbout).setOnClick {
            startActivity(Intent(activity, AboutActivity::class.java))
        }
        // Either flag alone is enough to show the support row. The chat flag is also passed to
        // showContactDialog on its own.
        if (viewModel!!.canContactSupport() || viewModel!!.isSupportChatEnabled()) {
            requireView().findViewById<TextView>(R.id.tvSupport).show()
            requireView().findViewById<View>(R.id.view5).show()
            requireView().findViewById<TextView>(R.id.tvSupport).setOnClick {
                showContactDialog(viewModel!!.getSupportEmail(),
                        viewModel!!.getSupportPhone(),
                        getString(R.string.help_centre),
                        viewModel!!.isSupportChatEnabled())
            }
        } else {
            requireView().findViewById<TextView>(R.id.tvSupport).hide()
            requireView().findViewById<View>(R.id.view5).hide()
        }
        //quests
        val priceGroupData = viewModel!!.getPriceGroups()
        // If getPriceGroups returns null, the quests row, its divider and the tag keep the state
        // the layout gives them.
        if (priceGroupData != null) {
            // Both conditions must hold: availableOnPax is true and urlOfPax is non-empty. The URL
            // itself is not passed to EventsActivity here.
            if (priceGroupData.availableOnPax && !priceGroupData.urlOfPax.isNullOrEmpty()) {
                requireView().findViewById<View>(R.id.viewQuests).show()
                requireView().findViewById<TextView>(R.id.tvQuests).show()
                // tvTagNew is looked up as the platform TextView, unlike the library TextView used
                // for the other rows.
                requireView().findViewById<android.widget.TextView>(R.id.tvTagNew).show()
                requireView().findViewById<TextView>(R.id.tvQuests).setOnClick {
                    startActivity(Intent(activity, EventsActivity::class.java))
                }
                // Uses the translated "quests" label when translate returns one, and falls back to
                // the string resource when it returns null.
                requireView().findViewById<TextView>(R.id.tvQuests).text = viewModel!!.translate("quests") ?: getString(R.string.quests)
            } else {
                requireView().findViewById<View>(R.id.viewQuests).hide()
                requireView().findViewById<TextView>(R.id.tvQuests).hide()
                requireView().findViewById<android.widget.TextView>(R.id.tvTagNew).hide()
            }
        }
        //setup membership
        val currentMembership = viewModel!!.getMembership()
        // A null membership and an inactive one both hide the row. An active one opens the points
        // screen through openPoints.
        if (currentMembership != null && currentMembership.isActive) {
            requireView().findViewById<TextView>(R.id.tvMemberShip).show()
            requireView().findViewById<View>(R.id.viewMember).show()
            requireView().findViewById<TextView>(R.id.tvMemberShip).setOnClick {
                openPoints()
            }
        } else {
            requireView().findViewById<TextView>(R.id.tvMemberShip).hide()
            requireView().findViewById<View>(R.id.viewMember).hide()
        }
        setupMenuItems()

        // Applies the language given by AppLanguage.getLanguage. The callback posts an UpdateEvent
        // on the event bus.
        requireView().findViewById<TextView>(R.id.tv_language).setOnClick {
            LanguageManager.setLanguage(requireContext(), AppLanguage.getLanguage(requireContext(), "applecabs"), {
                eventBus.post(UpdateEvent())
            })
        }
    }

}
