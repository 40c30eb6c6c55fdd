package com.aldevex.util;

import com.aldevex.login.AgentSession;
import com.aldevex.models.MLS;
import com.aldevex.search.OptionList;

/**
 * The signed-in agent's MLSs as the options of the "MlsId" search field when MLS switching is on
 * (written from its caller, SearchCriteriaFragment).
 */
public class MlsManager {
    /**
     * Created eagerly, once per process.
     */
    private static final MlsManager instance = new MlsManager();

    public static MlsManager getInstance() {
        return instance;
    }

    /**
     * @param includeAny    first row "Any" (empty value)
     * @param includeCounts each label followed by the MLS's listing count, when known
     */
    public OptionList getMlsIdOptions(boolean includeAny, boolean includeCounts) {
        OptionList options = new OptionList();
        if (includeAny) {
            // "Any" has an empty name and value and number -1.
            options.addItem("", "", -1, "Any", null, null);
        }
        AgentSession session = AgentSession.getInstance();
        for (MLS mls : session.getMlsList()) {
            String label = mls.getMlsName();
            // The count is shown only when it is positive: a label becomes "Name (12)", and zero
            // shows the plain name.
            int count = session.getListingCount(mls.getMlsId());
            if (includeCounts && count > 0) {
                label = label + " (" + count + ")";
            }
            // The MLS id is the name, the value and the number.
            options.addItem(String.valueOf(mls.getMlsId()), String.valueOf(mls.getMlsId()), mls.getMlsId(), label, null, null);
        }
        return options;
    }
}
