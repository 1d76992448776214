/*
 * Carries contacts through the saving flow and across Intents as a Parcelable. A Single moves from
 * Unprocessed to Processing to one of the Processed states. Its success and fail methods count the
 * outcome in Preferences and tell the user. If the Single belongs to a Multi, they then call the
 * Multi's goOn, which either saves the next unprocessed contact through ProfilePictureSaver or
 * opens MainActivity with the whole batch. Parcelling writes each Single's name, number and state,
 * and a Multi writes its count first, so reading must follow the same order.
 */
package de.melvivik.profilePictureCopier.profile_picture_saver

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

import de.melvivik.profilePictureCopier.applicationContext
import de.melvivik.profilePictureCopier.classes.Contact
import de.melvivik.profilePictureCopier.preferences.Preferences
import de.melvivik.profilePictureCopier.ui.MainActivity
import de.melvivik.profilePictureCopier.util.extensions.getString
import de.melvivik.profilePictureCopier.util.extensions.safeStartActivity
import de.melvivik.profilePictureCopier.util.logger.Alerter.alert
import de.melvivik.profilePictureCopier.util.logger.Logger
import de.melvivik.profilePictureCopier.util.logger.Toaster
import de.melvivik.profilepicureextractor.R

/**
 * Contacts whose profile pictures are to be saved: one ([Single]) or several ([Multi]).
 */
sealed class SaveContactsJob : Parcelable {
    
    /**
     * Stores this job under EXTRA_JOB; a receiver reads it back with getParcelableExtra, which
     * uses the concrete class's CREATOR.
     */
    fun applyToIntent(intent: Intent): Intent = intent.putExtra(EXTRA_JOB, this)
    
    override fun describeContents() = 0
    
    class Single(val contact: Contact, var state: State = State.Unprocessed) : SaveContactsJob() {
        /** The batch that this job belongs to, if any. */
        var parent: Multi? = null
        
        fun success() {
            state = State.Processed.Successful
            Preferences.successfulSaves++
            Preferences.lastWorkingUseRoot = Preferences.useRoot
            showAlert(getString(R.string.saved_profile_picture, contact.name), false)
            // A Single started alone has no parent, so the flow ends with the alert.
            parent?.goOn(false)
        }
        
        /** [abort] is true where the whole job cannot go on. */
        fun fail(e: Exception, abort: Boolean) {
            Logger.log("saving ${contact.name} failed: ${Logger.getStackTraceString(e)}")
            // The abort flag is kept in the state, so the results can tell where a batch stopped.
            state = State.Processed.Failed(e.localizedMessage, abort)
            Preferences.notSuccessfulSaves++
            showAlert(e.localizedMessage ?: e.toString(), true)
            // With abort true, the parent skips any remaining contacts and goes straight to the
            // results.
            parent?.goOn(abort)
        }
        
        /** On the activity on top; a toast where the app has none left. */
        private fun showAlert(text: String, isError: Boolean) {
            val activity = applicationContext.activities.lastOrNull() ?: return Toaster.toast(text)
            // runOnUiThread lets success and fail be called from any thread.
            activity.runOnUiThread { activity.alert(text, isError, !isError) }
        }
        
        /**
         * Written as name, number, state; CREATOR reads them back in exactly this order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(contact.name)
            dest.writeString(contact.number)
            state.writeToParcel(dest)
        }
        
        companion object {
            @JvmField
            val CREATOR = creator { Single(Contact(it.readString()!!, it.readString()!!), State.readFromParcel(it)) }
        }
    }
    
    class Multi(val jobs: List<Single>) : SaveContactsJob() {
        init {
            // This also runs after unparcelling, which restores each parent link, since parent
            // itself is never written to the parcel.
            jobs.forEach { it.parent = this }
        }
        
        /** The job being processed now. */
        fun findCurrent(): Single? = jobs.firstOrNull { it.state == State.Processing }
        
        /** The first job not processed yet. */
        fun findNext(): Single? = jobs.firstOrNull { it.state == State.Unprocessed }
        
        /** Saves the next contact, or shows the results once none is left or the job is aborted. */
        fun goOn(abort: Boolean) {
            // With three jobs, after the second succeeds, findNext returns the third and save runs
            // again. After the third, findNext is null, so the results open.
            if (!abort && findNext() != null) {
                ProfilePictureSaver.get().save(this)
            } else {
                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                applyToIntent(intent)
                applicationContext.safeStartActivity(intent)
            }
        }
        
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // The count comes first so CREATOR knows how many Singles to read.
            dest.writeInt(jobs.size)
            jobs.forEach { it.writeToParcel(dest, flags) }
        }
        
        companion object {
            @JvmField
            val CREATOR = creator { parcel -> Multi(List(parcel.readInt()) { Single.CREATOR.createFromParcel(parcel) }) }
        }
    }
    
    sealed class State {
        object Unprocessed : State()
        object Processing : State()
        sealed class Processed : State() {
            object Successful : Processed()
            object NotFound : Processed()
            class Failed(val message: String?, val abort: Boolean) : Processed()
        }
        
        fun writeToParcel(dest: Parcel) {
            // The four data-less states write their index 0 to 3. Failed is not in objects, so
            // indexOf gives -1, followed by its message and abort flag.
            dest.writeInt(objects.indexOf(this))
            if (this is Processed.Failed) {
                dest.writeString(message)
                dest.writeInt(if (abort) 1 else 0)
            }
        }
        
        companion object {
            /** The states without data, parcelled as their index; [Processed.Failed] is any other. */
            private val objects get() = listOf(Unprocessed, Processing, Processed.Successful, Processed.NotFound)
            
            /**
             * An index of -1 makes getOrNull return null, so the message and flag that follow are
             * read into a new Failed.
             */
            fun readFromParcel(parcel: Parcel): State =
                objects.getOrNull(parcel.readInt())
                    ?: Processed.Failed(parcel.readString(), parcel.readInt() == 1)
        }
    }
    
    companion object {
        const val EXTRA_JOB = "EXTRA_JOB"
        
        /**
         * reified T lets arrayOfNulls build a typed array for newArray; crossinline lets read be
         * called inside the anonymous object.
         */
        private inline fun <reified T> creator(crossinline read: (Parcel) -> T) = object : Parcelable.Creator<T> {
            override fun createFromParcel(parcel: Parcel) = read(parcel)
            override fun newArray(size: Int) = arrayOfNulls<T>(size)
        }
    }
}
