/*
 * Carries a failure's kind along with its message: AppException stores an ErrorType as its ordinal
 * and errorType maps the number back, so the order of the enum entries fixes what each number
 * means.
 */
package com.drariro.mirrorclient

/** Why a connection or a session ended; AppException.type holds its ordinal. */
enum class ErrorType {
    Unknown,
    UnknownHost,
    NetworkError,
    Disconnected,
    TimedOut,
    InvalidHost,
    WrongVersion,
    ConnectionRejected,
    NewClient,
}

class AppException(message: String, val type: Int = ErrorType.Unknown.ordinal, cause: Throwable? = null) :
    Exception(message, cause) {
    constructor(message: String, type: ErrorType, cause: Throwable? = null) : this(message, type.ordinal, cause)

    /**
     * An int outside the range of the entries makes the array index throw.
     */
    val errorType get() = ErrorType.values()[type]
}
