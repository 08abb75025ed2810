package app.model2

import c0.p.q

class StatusLiveData : q<Boolean>() {
    override fun e() {
    }

    override fun f() {
    }

    companion object {
        private var instance: StatusLiveData? = null
        /**
         * Creates one shared instance on the first call and returns that same instance afterwards.
         */
        fun getInstance(): StatusLiveData {
            var state = instance
            if (state == null) {
                state = StatusLiveData()
            }
            instance = state
            return state
        }
    }
}
