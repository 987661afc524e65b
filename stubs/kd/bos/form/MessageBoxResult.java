/* Stand-in for the host platform's button a person chose in a message box (OK answers Yes). */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
