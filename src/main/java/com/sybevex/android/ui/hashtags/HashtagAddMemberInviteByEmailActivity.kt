/*
 * Screen that invites an email address into a group. onCreate takes the group id from the
 * launching intent and makes the toolbar button close the screen. inviteEmail checks the typed
 * address and sends it with that id through BackendInviteByEmail. It then turns the response into
 * a success dialog or one of two error toasts.
 */
package com.sybevex.android.ui.hashtags

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.sybevex.android.SybevexActivity
import com.sybevex.android.R
import com.sybevex.android.network.jsonapi.backend.BackendInviteByEmail
import com.sybevex.android.network.jsonapi.backend.InviteByEmailResponse

class HashtagAddMemberInviteByEmailActivity : SybevexActivity() {

    private var groupId: String? = null

    companion object {
        const val GROUP_ID = "GROUP_ID"
        const val GROUP_NAME = "GROUP_NAME"
        const val INVITER_ID = "INVITER_ID"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hashtag_add_member_invite_by_email)

        val id = intent.getSerializableExtra(GROUP_ID)
        // as? leaves groupId null when the extra is missing or is not a String.
        groupId = id as? String

        val topBar = findViewById<ImageButton>(R.id.toolbar_left)
        topBar.setOnClickListener {
            finish()
        }
    }

    fun inviteEmail(v: View) {
        val editEmail: EditText = findViewById(R.id.editEmail)
        editEmail.text?.let {
            // When the local check fails, the toast is shown and the method returns before any
            // request is made.
            if (!isValidEmail(it)) {
                showInvalidEmailToast()
                return
            } else {
                // With a null groupId nothing is sent and nothing is shown.
                groupId?.let { groupId ->
                    BackendInviteByEmail(this).inviteByEmail(it.toString(), groupId) { response ->
                        this.getActivity().runOnUiThread {
                            // This runs inside runOnUiThread because each branch shows a dialog or
                            // a toast, which needs the main thread.
                            when (response) {
                                InviteByEmailResponse.SUCCESS -> showSuccessAlert()
                                InviteByEmailResponse.BAD_EMAIL -> showInvalidEmailToast()
                                InviteByEmailResponse.UNKNOWN_ERROR -> showUnknownErrorToast()
                            }
                        }
                    }
                }
            }
        }
    }

    internal fun showSuccessAlert() {
        val builder = AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
        builder.setTitle(R.string.invite_by_email_sent)
        // Add the buttons
        builder.setPositiveButton("ok", DialogInterface.OnClickListener { dialog, id ->
            val editEmail: EditText = findViewById(R.id.editEmail)
            // Pressing OK empties the field, ready for the next invitation.
            editEmail.text.clear()
        })
        builder.show()
    }

    internal fun showInvalidEmailToast() {
        val toast = Toast.makeText(this, R.string.invite_by_email_address_invalid, Toast.LENGTH_SHORT)
        // Shows the toast near the top of the screen, 130 pixels down.
        toast.setGravity(Gravity.TOP, 0, 130)
        toast.show()
    }

    internal fun showUnknownErrorToast() {
        Toast.makeText(this.getActivity(), R.string.error_unknown, Toast.LENGTH_SHORT).show()
    }
}
