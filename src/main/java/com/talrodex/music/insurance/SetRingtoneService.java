// Temporary compile-only placeholder (branch audio) until the owning branch brings the real class; drop at merge.
package com.talrodex.music.insurance;

class SetRingtoneService extends android.app.Service {
    public android.os.IBinder onBind(android.content.Intent intent) { return null; }
}
