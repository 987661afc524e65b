/*
 * Supports a verification-code flow on registration forms. isPhone checks an account's format.
 * getMsg makes a six-digit code, keeps it in an app cache under the account, sends it and starts a
 * countdown. validateVerycode compares an entered code with the cached one. The countdown works
 * only after addOnProgressListener has run on the page, because it records the progress bar,
 * button and hint keys that getMsg and each progress tick read from the page cache.
 */
package kd.scm.pbd.common.utils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.message.api.IMessageService;
import kd.bos.service.ServiceFactory;

/**
 * 注册公共工具：手机号校验、验证码发送与校验、重新获取验证码的倒计时
 */
public class PbdRegCommonUtils {

    /** 验证码有效秒数 */
    private static final int CODE_SECONDS = 300;

    /** 重新获取前的倒计时秒数，进度条每跳一次为一秒 */
    private static final int COUNTDOWN_SECONDS = 60;

    /**
     * Page-cache key for the countdown seconds left, kept as text.
     */
    private static final String COUNTDOWN = "regcountdown";

    /**
     * Page-cache key for the progress bar, button and hint keys, joined by commas in that order,
     * so none of the keys may contain a comma.
     */
    private static final String PROGRESS_KEYS = "regprogresskeys";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 倒计时监听：每跳一秒，到时停止进度条，隐藏进度条与提示，重新启用获取按钮；同一插件同一组控件的监听相等
     */
    private static class CountDown implements ProgresssListener {
        /**
         * Compared by identity in equals, so listeners of two plugin instances never match.
         */
        private final AbstractFormPlugin plugin;
        private final String progressBarKey;
        private final String buttonKey;
        private final String htmlKey;

        CountDown(AbstractFormPlugin plugin, String progressBarKey, String buttonKey, String htmlKey) {
            this.plugin = plugin;
            this.progressBarKey = progressBarKey;
            this.buttonKey = buttonKey;
            this.htmlKey = htmlKey;
        }

        /**
         * Each addOnProgressListener call builds a new instance, so value equality is what lets
         * the bar's listener list recognize one already attached.
         */
        @Override
        public boolean equals(Object other) {
            if (!(other instanceof CountDown)) {
                return false;
            }
            CountDown that = (CountDown) other;
            return plugin == that.plugin && Objects.equals(progressBarKey, that.progressBarKey)
                    && Objects.equals(buttonKey, that.buttonKey) && Objects.equals(htmlKey, that.htmlKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(plugin, progressBarKey, buttonKey, htmlKey);
        }

        @Override
        public void onProgress(ProgressEvent event) {
            IFormView view = plugin.getView();
            String left = view.getPageCache().get(COUNTDOWN);
            // A blank cache counts as 0, which stops the countdown on this tick. Example: "60"
            // becomes 59, and progress is (60 - 59) * 100 / 60 = 1 with integer division; "1"
            // becomes 0, giving 100 and the stop.
            int seconds = StringUtils.isBlank(left) ? 0 : Integer.parseInt(left) - 1;
            // Stored clamped at 0, so a tick after the end (0 - 1 = -1) leaves "0" rather than a
            // negative count.
            view.getPageCache().put(COUNTDOWN, String.valueOf(Math.max(seconds, 0)));
            event.setProgress((COUNTDOWN_SECONDS - Math.max(seconds, 0)) * 100 / COUNTDOWN_SECONDS);
            if (seconds <= 0) {
                ((ProgressBar) view.getControl(progressBarKey)).stop();
                view.setVisible(Boolean.FALSE, progressBarKey, htmlKey);
                view.setEnable(Boolean.TRUE, buttonKey);
            }
        }
    }

    /**
     * 进度条作为重新获取验证码的倒计时（同一插件只挂一次）
     */
    public static void addOnProgressListener(AbstractFormPlugin plugin, String progressBarKey, String buttonKey, String htmlKey) {
        CountDown listener = new CountDown(plugin, progressBarKey, buttonKey, htmlKey);
        ProgressBar bar = plugin.getView().getControl(progressBarKey);
        // A second listener would decrement the shared seconds twice per tick.
        if (!bar.getProgressListeners().contains(listener)) {
            bar.addProgressListener(listener);
        }
        // Written even when the listener already existed, so the keys of the last call are the
        // ones getMsg uses.
        plugin.getView().getPageCache().put(PROGRESS_KEYS, String.join(",", progressBarKey, buttonKey, htmlKey));
    }

    /**
     * 校验带区号的手机号或座机号，如 86-13812345678、+1-5551234567、010-12345678
     */
    public static Map<String, Object> isPhone(String account) {
        // Keys "succed" (Boolean) and "message" (empty when valid).
        Map<String, Object> result = new HashMap<>(2);
        String digits = account == null ? "" : account.replaceAll("\\D", "");
        // A leading "+" and at least one hyphen-separated group are needed, with 7 to 15 digits in
        // all. Example: "86-13812345678" passes with 13 digits; "13812345678" without a hyphen
        // fails the pattern.
        boolean valid = account != null && account.matches("\\+?\\d+(-\\d+)+") && digits.length() >= 7 && digits.length() <= 15;
        result.put("succed", valid);
        result.put("message", valid ? "" : ResManager.loadKDString("手机号/邮箱格式不正确：{0}", "PbdRegCommonUtils_0", "scm-pbd-common", account));
        return result;
    }

    /**
     * 向表单上的账号（手机号或邮箱）发送验证码，验证码按账号存入缓存，并开始倒计时
     */
    public static void getMsg(AbstractFormPlugin plugin, IAppCache verifyCodeExpire, String bizName) {
        IFormView view = plugin.getView();
        String account = getAccount(plugin.getModel().getDataEntity(true));
        // nextInt gives 0 to 999999, and %06d pads it, e.g. 42 becomes "000042".
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        // Kept for CODE_SECONDS, the same 300 seconds the message reports as 300 / 60 = 5 minutes.
        verifyCodeExpire.put(account, code, CODE_SECONDS);
        ServiceFactory.getService(IMessageService.class).sendMessage(account, ResManager.loadKDString("您正在进行{0}操作，验证码：{1}，{2}分钟内有效。",
                "PbdRegCommonUtils_1", "scm-pbd-common", bizName, code, CODE_SECONDS / 60));
        view.showSuccessNotification(ResManager.loadKDString("验证码已发送至{0}。", "PbdRegCommonUtils_2", "scm-pbd-common", account));
        String keys = view.getPageCache().get(PROGRESS_KEYS);
        // Without a prior addOnProgressListener the code is still sent, but no countdown starts.
        if (StringUtils.isNotBlank(keys)) {
            String[] progressKeys = keys.split(",");
            // Set before the bar starts so that the first tick reads 60.
            view.getPageCache().put(COUNTDOWN, String.valueOf(COUNTDOWN_SECONDS));
            // Indices follow the join order: 0 bar, 1 button, 2 hint.
            view.setVisible(Boolean.TRUE, progressKeys[0], progressKeys[2]);
            view.setEnable(Boolean.FALSE, progressKeys[1]);
            ((ProgressBar) view.getControl(progressKeys[0])).start();
        }
    }

    /**
     * 接收验证码的账号：接入注册按验证方式取邮箱（2）或去掉区号前缀的手机号，其他表单取账号字段
     */
    private static String getAccount(DynamicObject dataEntity) {
        if (!"adm_accessregister".equals(dataEntity.getDataEntityType().getName())) {
            return dataEntity.getString("number");
        }
        // Verification type "2" sends to the email field; any other value uses the phone.
        if ("2".equals(dataEntity.getString("verifytype"))) {
            return dataEntity.getString("email");
        }
        String phone = dataEntity.getString("phone");
        // Example: "+86-13812345678" becomes "13812345678", while "+1-5551234567" only loses the
        // plus, giving "1-5551234567".
        return phone.contains("+86") ? StringUtils.replace(phone, "+86-", "") : StringUtils.replace(phone, "+", "");
    }

    /**
     * 校验验证码，通过时返回空串，否则返回提示
     */
    public static String validateVerycode(String cachedCode, String inputCode) {
        // A missing input is reported before an expired code, and the input is trimmed before
        // comparison while the cached code is not.
        if (StringUtils.isBlank(inputCode)) {
            return ResManager.loadKDString("请输入验证码。", "PbdRegCommonUtils_3", "scm-pbd-common");
        }
        if (StringUtils.isBlank(cachedCode)) {
            return ResManager.loadKDString("验证码已失效，请重新获取。", "PbdRegCommonUtils_4", "scm-pbd-common");
        }
        return cachedCode.equals(inputCode.trim()) ? "" : ResManager.loadKDString("验证码错误。", "PbdRegCommonUtils_5", "scm-pbd-common");
    }
}
