/*
 * Defines the callback through which a session's type, state and last error are reported, along
 * with the error codes and their lookup. Each SessionErrCode carries an integer code that is fixed
 * at construction, together with its decimal string, and fromErrCode maps an integer back to its
 * constant.
 */
package com.teltario.dmlib.vdm;

public interface SessionStateObserver {
    enum SessionType  {BOOTSTRAP, DM, DL, DS };
    enum SessionState {STARTED, COMPLETE, ABORTED };
    /**
     * Codes are matched by value in fromErrCode, so if two constants shared a code, only the one
     * declared first could be found there.
     */
    enum SessionErrCode {
        /* DMClient Internal Error Code */
        ERROR_CODE_OK(0x00),
        ERROR_CODE_UNSPECIFIC(0x10),
        ERROR_MEMORY(0x11),
        ERROR_INVALID_CALL(0x12),
        ERROR_IS_SUSPENDED(0x13),
        ERROR_INVALID_PROTO_OR_VERSION(0x20),

        /* RTK-SYNCML Error Code */
        ERROR_RTK_BUFFER_OVERFLOW(0x2002),

        ERROR_VIOLATE_PROTOCOL(24500),
        ERROR_SESSION_STATTE(24501),
        ERROR_UNKNOWN_MIME_TYPE(24502),
        ERROR_UNKNOWN_ACCEPT_MIME_TYPE(24503),
        ERROR_UNSUPPORT_ENCODING(24504),
        ERROR_SYNCML_PARSE(24505),

        ERROR_TREE_NODE_ALREADY_EXISTS(24578),
        ERROR_TREE_NODE_MISSING(24579),
        ERROR_TREE_PARENT_NODE_MISSING(24580),
        ERROR_TREE_LEAF_NODE(24581),
        ERROR_NOT_LEAF_NODE(24582),
        ERROR_UNKNOWN_PROPERTY(24583),
        ERROR_PERMANENT_NODE(24584),
        ERROR_NOT_ALLOWED(24585),
        ERROR_ABORT(24586),
        ERROR_PROGRAM_NAME(24587),
        ERROR_EXT_NOT_PARTIAL(24588),
        ERROR_EXT_NOT_ALLOWED(24589),
        ERROR_MAY_NOT_REPLACE(24590),
        ERROR_TREE_READ(24591),
        ERROR_TREE_WRITE(24592),
        ERROR_AUTHENTICATION(24593),
        ERROR_ACCESS_DENIED(24594),
        ERROR_VALUE_NOT_READABLE(24595),
        ERROR_VALUE_NOT_WRITEABLE(24596),
        ERROR_NOT_EXECUTABLE(24597),
        ERROR_TREE_OPEN(24598),
        ERROR_TREE_COMMIT(24599),

        ERROR_NO_MORE_COMMANDS(24832),
        ERROR_MISSING_START_MESSAGE_CMD(24833),
        ERROR_MISSING_STATUS_CMD(24834),
        ERROR_OPTIONAL_FEATURE_NOT_IMPLEMENTED(24835),
        ERROR_ALERT_PARSING_ERROR(24837),
        ERROR_ALERT_MISSING_ITEMS(24838),
        ERROR_ALERT_MISSING_DATA(24839),
        ERROR_NO_DATA(24840),
        ERROR_ALERT_USER_ABORTED(24841),
        ERROR_ALERT_TOO_MANY_CHOICES(24842),
        ERROR_ALERT_SESSION_ABORTED(24843),
        ERROR_LO_HANDLED(24844),
        ERROR_TOO_BIG(24845),
        ERROR_COMMAND_FAILED(24846),

        ERROR_NOTIF_BAD_LENGTH(25088),
        ERROR_NOTIF_BAD_DIGEST(25089),
        ERROR_NOTIF_UNSUPPORTED_VERSION(25105),

        ERROR_COMMS_BAD_PROTOCOL(25344),
        ERROR_COMMS_MIME_MISMATCH(25345),
        ERROR_COMMS_FATAL(25346),
        ERROR_COMMS_NON_FATAL(25347),

        /* FUMO error codes */
        ERROR_INTERNAL(25601),
        ERROR_FUMO_STORAGE(25602),
        ERROR_CANCEL(25604),
        ERROR_BAD_URL(25606),
        ERROR_BAD_DD(25607),
        ERROR_MAX_DL_TIMES_EXPIRE(50001)
        ;
        private int mErrCode = 0;
        private String mErrCodeStr = null;
        /**
         * The decimal text is built once here, so getErrCodeStr hands back the same String on
         * every call. For example, the code 0x2002 of ERROR_RTK_BUFFER_OVERFLOW is stored as 8194
         * with the text "8194".
         */
        private SessionErrCode(int errCode) {
            mErrCode = errCode;
            mErrCodeStr = String.valueOf(mErrCode);
        }
        public int getErrCode() {
            return mErrCode;
        }
        public String getErrCodeStr() {
            return mErrCodeStr;
        }

        /**
         * Scans values() in declaration order and returns the first constant whose code matches,
         * or null when none does, so callers must check for null. For example, 24500 yields
         * ERROR_VIOLATE_PROTOCOL, while 24836, which no constant uses, yields null.
         */
        public static SessionErrCode fromErrCode(int errCode) {
            for(SessionErrCode sEC : SessionErrCode.values()) {
                if (sEC.getErrCode() == errCode) return sEC;
            }
            return null;
        }

    };

    /**
     * The initiator may arrive as null, since SessionStateNotifier checks for a null initiator and
     * still passes it on to every observer.
     */
    void notify( SessionType   type,
                 SessionState  state,
                 SessionErrCode lastError,
                 SessionInitiator initiator);
}
