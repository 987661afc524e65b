package kd.scm.pbd.common.constant;

/**
 * The ids the SRM init guide works on, for each system it connects to (XH, EAS and XK): the pk of
 * the system's init scheme (imic_initialscheme) and of each of that scheme's steps (its itemgroup
 * rows), one step a module.
 */
public class SrmInitGuideConstant {

    public static final Long XH_INITIALSCHEME_ID = 1000L;
    public static final Long XH_STEP_SRM_ID = 1001L;
    public static final Long XH_STEP_SRC_ID = 1002L;
    public static final Long XH_STEP_SOU_ID = 1003L;
    public static final Long XH_STEP_SCC_ID = 1004L;
    public static final Long XH_STEP_MAL_ID = 1005L;
    public static final Long XH_STEP_PUR_ID = 1006L;
    public static final Long XH_STEP_MCM_ID = 1007L;
    public static final Long XH_STEP_JD_ID = 1008L;
    public static final Long XH_STEP_PSSC_ID = 1009L;

    public static final Long EAS_INITIALSCHEME_ID = 2000L;
    public static final Long EAS_STEP_SRM_ID = 2001L;
    public static final Long EAS_STEP_SRC_ID = 2002L;
    public static final Long EAS_STEP_SOU_ID = 2003L;
    public static final Long EAS_STEP_SCC_ID = 2004L;
    public static final Long EAS_STEP_MAL_ID = 2005L;
    public static final Long EAS_STEP_PUR_ID = 2006L;
    public static final Long EAS_STEP_MCM_ID = 2007L;
    public static final Long EAS_STEP_JD_ID = 2008L;
    public static final Long EAS_STEP_PSSC_ID = 2009L;

    public static final Long XK_INITIALSCHEME_ID = 3000L;
    public static final Long XK_STEP_SRM_ID = 3001L;
    public static final Long XK_STEP_SRC_ID = 3002L;
    public static final Long XK_STEP_SOU_ID = 3003L;
    public static final Long XK_STEP_SCC_ID = 3004L;
    public static final Long XK_STEP_MAL_ID = 3005L;
    public static final Long XK_STEP_PUR_ID = 3006L;
    public static final Long XK_STEP_MCM_ID = 3007L;
    public static final Long XK_STEP_JD_ID = 3008L;
    public static final Long XK_STEP_PSSC_ID = 3009L;
}
