/*
 * One app-wide Boolean LiveData, created on the first call to agendaUpdated and then returned both
 * by it and by state. Gaining or losing observers triggers nothing extra.
 */
package app.model2

import androidx.lifecycle.MutableLiveData

class StatusLiveData : MutableLiveData<Boolean>() {
    override fun onActive() {
    }

    override fun onInactive() {
    }

    companion object {
        private var instance: StatusLiveData? = null
        fun agendaUpdated(): StatusLiveData {
            var state = instance
            if (state == null) {
                state = StatusLiveData()
            }
            instance = state
            return state
        }

        /** The same shared instance. */
        val state: StatusLiveData
            get() = agendaUpdated()
    }
}
