package com.evtenia.dungeoning.completion;

/** Why an extraction was requested. */
public enum ExtractSource {
    /**
     * Raised by the kill, collect and stand-on-pad triggers.
     */
    TRIGGER,
    API,
    COMMAND,
    RETURN_BUTTON,
    FORCED_RESET
}
