// Stand-in for the device vendor's container (persona) manager, which no registry serves: a plain
// record of which containers are locked and whose home was launched last. Every container's
// parent is the owner, user 0.
package android.os;

import java.util.HashSet;
import java.util.Set;

public class PersonaManager {

    private final boolean mKioskContainerExists;
    private final Set<Integer> mLockedPersonas = new HashSet<>();
    private int mHomeUserId = -1;

    public PersonaManager(boolean kioskContainerExists) {
        mKioskContainerExists = kioskContainerExists;
    }

    public boolean isKioskContainerExistOnDevice() {
        return mKioskContainerExists;
    }

    public void lockPersona(int personaId) {
        mLockedPersonas.add(personaId);
    }

    public boolean isLocked(int personaId) {
        return mLockedPersonas.contains(personaId);
    }

    public void launchPersonaHome(int userId) {
        mHomeUserId = userId;
    }

    /** The user whose home was launched last, or -1 for none. */
    public int getHomeUserId() {
        return mHomeUserId;
    }

    public int getParentId(int personaId) {
        return UserHandle.USER_SYSTEM;
    }
}
