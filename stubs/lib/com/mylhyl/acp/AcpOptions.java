// Stand-in for the Acp permission library: the permissions to ask for and the texts shown.
package com.mylhyl.acp;

public class AcpOptions {
    String[] permissions = new String[0];
    String deniedMessage;

    public static class Builder {
        private final AcpOptions options = new AcpOptions();

        public Builder setPermissions(String... permissions) {
            options.permissions = permissions;
            return this;
        }

        public Builder setDeniedMessage(String message) {
            options.deniedMessage = message;
            return this;
        }

        /**
         * The text is dropped; the library shows it before asking for the permission.
         */
        public Builder setRationalMessage(String message) {
            return this;
        }

        public AcpOptions build() {
            return options;
        }
    }
}
