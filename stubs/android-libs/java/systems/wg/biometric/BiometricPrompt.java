// Stand-in for the biometric library's BiometricPrompt: hands on to androidx.biometric and maps
// its callbacks back. Error codes are androidx's (7 lockout, 9 permanent lockout, ...).
package systems.wg.biometric;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import java.security.Signature;
import java.util.concurrent.Executor;

public class BiometricPrompt {

    private final androidx.biometric.BiometricPrompt m_prompt;
    private CryptoObject m_cryptoObject;

    public BiometricPrompt(FragmentActivity activity, Executor executor, AuthenticationCallback callback) {
        m_prompt = new androidx.biometric.BiometricPrompt(activity, executor,
                new androidx.biometric.BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        callback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull androidx.biometric.BiometricPrompt.AuthenticationResult result) {
                        // The result carries the CryptoObject from the latest authenticate call,
                        // not the one androidx puts in its own result, so a second authenticate
                        // before this callback runs makes the earlier attempt report the newer
                        // object. androidx reports the object bound to the authentication that
                        // succeeded.
                        callback.onAuthenticationSucceeded(new AuthenticationResult(m_cryptoObject));
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onAuthenticationFailed();
                    }
                });
    }

    public void authenticate(PromptInfo info, CryptoObject crypto) {
        m_cryptoObject = crypto;
        m_prompt.authenticate(info.m_info, crypto.m_crypto);
    }

    public void cancelAuthentication() {
        m_prompt.cancelAuthentication();
    }

    /**
     * Reset the prompt's own layout after a failed match. The androidx prompt draws its own
     * dialog and has no such call, so this does nothing.
     */
    public void cleanLayout() {
    }

    public abstract static class AuthenticationCallback {
        public void onAuthenticationError(int errorCode, CharSequence errString) {
        }

        public void onAuthenticationSucceeded(AuthenticationResult result) {
        }

        public void onAuthenticationFailed() {
        }
    }

    public static class AuthenticationResult {
        private final CryptoObject m_cryptoObject;

        public AuthenticationResult(CryptoObject cryptoObject) {
            m_cryptoObject = cryptoObject;
        }

        public CryptoObject getCryptoObject() {
            return m_cryptoObject;
        }
    }

    public static class CryptoObject {
        final androidx.biometric.BiometricPrompt.CryptoObject m_crypto;

        public CryptoObject(Signature signature) {
            m_crypto = new androidx.biometric.BiometricPrompt.CryptoObject(signature);
        }

        public Signature getSignature() {
            return m_crypto.getSignature();
        }
    }

    public static class PromptInfo {
        final androidx.biometric.BiometricPrompt.PromptInfo m_info;

        private PromptInfo(androidx.biometric.BiometricPrompt.PromptInfo info) {
            m_info = info;
        }

        public static class Builder {
            private final androidx.biometric.BiometricPrompt.PromptInfo.Builder m_builder =
                    new androidx.biometric.BiometricPrompt.PromptInfo.Builder();

            public Builder setTitle(CharSequence title) {
                m_builder.setTitle(title);
                return this;
            }

            public Builder setSubtitle(CharSequence subtitle) {
                m_builder.setSubtitle(subtitle);
                return this;
            }

            public Builder setDescription(CharSequence description) {
                m_builder.setDescription(description);
                return this;
            }

            public Builder setConfirmationRequired(boolean confirmationRequired) {
                m_builder.setConfirmationRequired(confirmationRequired);
                return this;
            }

            public Builder setNegativeButtonText(CharSequence negativeButtonText) {
                m_builder.setNegativeButtonText(negativeButtonText);
                return this;
            }

            public PromptInfo build() {
                return new PromptInfo(m_builder.build());
            }
        }
    }
}
