/*
 * Exception carrying a numeric MsgConnect error code and a readable message. The int constructor
 * looks the code up in getMessageFromErrorCode and stores it. The string and no-argument
 * constructors leave the code at -1. The static constants are the code values, spread over numeric
 * ranges from 1 to 552.
 */
package org.quarolio.MsgConnectME.MCBase;

public class EMCError extends java.lang.Exception
{
    /**
     * Passes the looked-up text to Exception; for example, new EMCError(EMCError.ConnectionLost)
     * has the message "Connection to remote host was lost." and the code 206.
     */
    public EMCError(int ErrorCode)
    {
        super(EMCError.getMessageFromErrorCode(ErrorCode));
        errorCode = ErrorCode;
    }

    /**
     * Only sets the message, so getErrorCode then returns -1.
     */
    public EMCError(String ErrorMsg)
    {
        super(ErrorMsg);
    }

    /**
     * Leaves the message null and the code at -1.
     */
    public EMCError()
    {
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    /**
     * -1 marks an exception built without a code, since every defined code is positive.
     */
    protected int errorCode = -1;

    /**
     * Maps a code to fixed text and never returns null. Codes without a case here, such as
     * Cancelled (50) or NoSignatureHandler (11), fall to the default branch together with unknown
     * values, so 50 yields "Unspecified error - 50".
     */
    protected static String getMessageFromErrorCode(int ErrorCode)
    {
        String result = null;
        switch (ErrorCode)
        {
            case WrongReceiverThread:
                result = "This method should be called within Messenger creator thread.";
                break;
            case WrongSenderThread:
                result = "Use destination messenger''s thread context.";
                break;
            case NoQueueName:
                result = "Messenger Queue name must be specified.";
                break;
            case BadTransport:
                result = "No suitable transport found.";
                break;
            case BadDestinationName:
                result = "Bad destination address format";
                break;
            case SecurityInitFailed:
                result = "Security descriptor initialization failed.";
                break;
            case GenTransportFailure:
                result = "Transport failure due to unexpected error";
                break;
            case NoDecryptor:
                result = "Decryptor is not found";
                break;
            case NoDecompressor:
                result = "Decompressor is not found";
                break;
            case InvalidSignature:
                result = "Invalid signature in data stream";
                break;
            case TransportTimeout:
                result = "Transport timeout.";
                break;
            case InvalidEncryptionKey:
                result = "Invalid key specified for encryption component.";
                break;
            case NotEnoughMemory:
                result = "Not enough memory to perform operation.";
                break;
            case WrongCredentials:
                result = "Sender presented invalid credentials.";
                break;
            case TransportInactive:
                result = "Transport is inactive";
                break;

            case NotASocket:
                result = "Operation called on invalid socket.";
                break;
            case WrongSocketState:
                result = "Socket is in state that is not acceptable for current operation.";
                break;
            case SockInitFailed:
                result = "Failed to initialize socket.";
                break;
            case InvalidAddress:
                result = "Invalid address specified.";
                break;
            case ConnectionFailed:
                result = "Connection failed.";
                break;
            case ConnectionLost:
                result = "Connection to remote host was lost.";
                break;
            case WrongSocketType:
                result = "Wrong socket type.";
                break;
            default:
                result = "Unspecified error - " + ErrorCode;
        }
        return result;
    }
    /**
     * Each value must stay distinct, because two equal case labels in getMessageFromErrorCode
     * would not compile; the numbering leaves gaps such as 7 and 18 to 25.
     */
    public static final int WrongReceiverThread = 1;
    public static final int WrongSenderThread = 2;
    public static final int NoQueueName = 3;
    public static final int BadTransport = 4;
    public static final int BadDestinationName = 5;
    public static final int SecurityInitFailed = 6;
    public static final int GenTransportFailure = 8;
    public static final int NoDecryptor = 9;
    public static final int NoDecompressor = 10;
    public static final int NoSignatureHandler = 11;
    public static final int InvalidSignature = 12;
    public static final int TransportTimeout = 13;
    public static final int InvalidEncryptionKey = 14;
    public static final int NotEnoughMemory = 15;
    public static final int WrongCredentials = 16;
    public static final int MessageTimeExpired = 17;
    public static final int NoTransformer = 26;
    public static final int RoutingNotAllowed = 27;
    public static final int TransportInactive = 28;
    public static final int InvalidPort = 29;
    public static final int Cancelled = 50;
    public static final int Shutdown = 51;
    public static final int PacketTooLarge = 52;

    public static final int NotASocket = 201;
    public static final int WrongSocketState = 202;
    public static final int SockInitFailed = 203;
    public static final int InvalidAddress = 204;
    public static final int ConnectionFailed = 205;
    public static final int ConnectionLost = 206;
    public static final int WrongSocketResult = 207;
    public static final int WrongSocketType = 208;
    
    public static final int InvalidHTTP = 301;

    /**
     * Codes 501 to 510 and 550 to 552 have no text in getMessageFromErrorCode, so their messages
     * take the default "Unspecified error - N" form.
     */
    public static final int SocksNoAcceptableAuthMethods = 501;
    public static final int SocksAuthFailure = 502;
    public static final int SocksGenFailure = 503;
    public static final int SocksNotAllowed = 504;
    public static final int SocksNetUnreachable = 505;
    public static final int SocksHostUnreachable = 506;
    public static final int SocksConnectionRefused = 507;
    public static final int SocksTTLExpired = 508;
    public static final int SocksCmdNotSupported = 509;
    public static final int SocksAddrTypeNotSupported = 510;

    public static final int WebTunnelConnectionFailed = 550;
    public static final int WebTunnelAuthRequired = 551;
    public static final int WebTunnelFailure = 552;

}
