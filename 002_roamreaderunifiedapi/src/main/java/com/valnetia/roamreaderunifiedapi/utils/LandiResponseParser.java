package com.valnetia.roamreaderunifiedapi.utils;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.constants.CardInsertionStatus;
import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.RKIErrorCodes;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;
import com.valnetia.roamreaderunifiedapi.constants.VasResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.BaseTrackData;
import com.valnetia.roamreaderunifiedapi.data.CertificateFilesVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.Track1Data;
import com.valnetia.roamreaderunifiedapi.data.Track2Data;
import com.valnetia.roamreaderunifiedapi.data.Track2EquivalentData;
import com.valnetia.roamreaderunifiedapi.data.VasData;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LandiResponseParser {
    private static final String LOG_TAG = "LandiResponseParser";


    public static EnumMap<Parameter, Object> parseReaderVersion(byte[] responseBytes, DeviceType deviceType) {
        EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
        boolean hasFontFileFilesVersions = false;
        int currIndex = 0;
        List<String> customerFilesList = new ArrayList<>();
        List<String> privateFilesList = new ArrayList<>();
        try {
            // Responses longer than 190 bytes use 64 byte file fields and carry the additional fields
            if (responseBytes.length > 190) hasFontFileFilesVersions = true;
            String readerVersion = new String(responseBytes, "UTF-8");
            response.put(Parameter.ReaderVersion, readerVersion);
            ReaderVersionInfo.Builder builder = new ReaderVersionInfo.Builder(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex, 16).trim());
            int length = hasFontFileFilesVersions ? 64 : 48;
            builder.bootFileVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += 16, length));
            builder.controlFileVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += length, length = hasFontFileFilesVersions ? 64 : 48));
            customerFilesList.add(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += length, length = hasFontFileFilesVersions ? 64 : 48));
            builder.emvKernelVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += length, 10).trim());
            builder.keyVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += 10, 10));
            builder.pedVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += 10, 10));
            currIndex += 10;
            if (hasFontFileFilesVersions) {
                builder.fontFileVersion(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex, 64)));
                currIndex += 64;
                length = 64;
                for (int i = 0; i < 4; i++) {
                    String fileName = ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex, length);
                    if (isPrivateFileName(fileName)) privateFilesList.add(fileName);
                    else customerFilesList.add(fileName);
                    currIndex += length;
                }
                builder.productSerialNumber(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex, 32)));
                builder.bluetoothMacAddress(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += 32, 19)));
            }
            builder.userFileVersions(customerFilesList);
            builder.parameterFileVersions(privateFilesList);
            response.put(Parameter.ReaderVersionInfo, builder.build());
        } catch (Exception ex) {
            LogUtils.write(LOG_TAG, ex);
        }
        return response;
    }
    public static EnumMap<Parameter, Object> parseKeyMappingInfo(byte[] responseBytes) {
        EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
        KeyMappingInfo keyMappingInfo = new KeyMappingInfo(responseBytes);
        response.put(Parameter.KeyMappingInfo, keyMappingInfo);
        return response;
    }
    public static EnumMap<Parameter, Object> parseCertificateFilesVersion(byte[] responseBytes) {
        EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
        int currIndex = 0;
        int length = 64;
        boolean hasCertificateFileVersions = false;
        CertificateFilesVersionInfo.Builder builder = new CertificateFilesVersionInfo.Builder();
        try {
            if (responseBytes.length > 448) hasCertificateFileVersions = true;
            if (hasCertificateFileVersions) {
                builder.flrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex, length));
                builder.fsrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += length, length));
                builder.alrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += length, length));
                builder.asrcVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += length, length));
                builder.brcVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += length, length));
                builder.ercVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += length, length));
                builder.tarcVersion(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += length, length));
                currIndex += length;
                if (hasCertificateFileVersions) {
                    builder.imsRootCa(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex, length)));
                    builder.rkmsSigningCertificate(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += length, length)));
                    builder.rkmsEncryptionCertificate(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += length, length)));
                    builder.customerCertificate(StringUtils.replaceNonASCIICharacters(ByteUtils.byteArray2StringFromIndexWithLength(responseBytes, currIndex += length, length)));
                }
                response.put(Parameter.CertificateFilesVersionInfo, builder.build());
            } else {
                response.put(Parameter.ResponseCode, ResponseCode.Error);
                response.put(Parameter.ErrorCode, ErrorCode.CertificateFilesVersionInfoNotAvailable);
            }
        } catch (Exception ex) {
            LogUtils.write(LOG_TAG, ex);
        }

        return response;
    }

    public static EnumMap<Parameter, Object> parseReaderCapabilities(DeviceType deviceType, byte[] responseBytes) {

        EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);

        try {
            int currIndex = 7;
            byte dateTimeCapabilitiesByteValue = responseBytes[currIndex];
            response.put(Parameter.DateTimeCapabilitiesLockState, dateTimeCapabilitiesByteValue >> 4 & 1);
            response.put(Parameter.DateTimeCapabilitiesExclusiveUseState, dateTimeCapabilitiesByteValue >> 3 & 1);
            int skip = 13;
            if (deviceType == DeviceType.RP750x) skip = 15;
            int lenth = responseBytes.length - skip;
            response.put(Parameter.TerminalCapabilities, ByteUtils.byteArray2HexString(responseBytes));
            if (lenth > 0) {
                byte[] readerCapabilities = new byte[lenth];
                System.arraycopy(responseBytes, skip, readerCapabilities, 0, lenth);
                readerCapabilities = ByteUtils.trim(readerCapabilities);
                response.put(Parameter.Command, Command.ReadCapabilities);
                response.put(Parameter.InterfaceDeviceSerialNumber, StringUtils.replaceNonASCIICharacters(new String(readerCapabilities, "UTF-8")));
            } else {
                LogUtils.writeError("parseReaderCapabilities", "corrupt data");
            }

        } catch (Exception ex) {
            LogUtils.write(LOG_TAG, ex);
        }
        return response;
    }

    public static EnumMap<Parameter, Object> parseFirmwareVersion(byte[] responseBytes) {
        String firmWare = "";
        EnumMap<Parameter, Object> response = new EnumMap(Parameter.class);
        try {
            JSONObject jsonInfo = new JSONObject(ByteUtils.byteArray2ASCIIString(responseBytes));
            Iterator<String> keys = jsonInfo.keys();
            if (keys.hasNext()) {
                String nextKey = keys.next();
                JSONObject jsonObject = jsonInfo.getJSONObject(nextKey);
                firmWare = jsonObject.optString("name", "");
                if (!firmWare.isEmpty()) {
                    firmWare = HexUtils.convertHexToString(firmWare);
                    firmWare = firmWare.replaceAll(" +$", "");
                }
            }

        } catch (JSONException ex) {
            LogUtils.write(LOG_TAG, ex);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
        } catch (Exception ex) {
            LogUtils.write(LOG_TAG, ex);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            return response;
        }
        try {
            response.put(Parameter.FirmwareVersion, StringUtils.replaceNonASCIICharacters(firmWare));
            response.put(Parameter.Command, Command.GetFirmwareVersion);
        } catch (Exception ex) {
            LogUtils.write(LOG_TAG, ex);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return response;
    }

    public static EnumMap<Parameter, Object> parseDeviceStatistics(byte[] responseBytes) {
        EnumMap<Parameter, Object> response = new EnumMap(Parameter.class);
        int length = 4;
        byte[] copyBytes = new byte[length];
        try {
            System.arraycopy(responseBytes, 0, copyBytes, 0, length);
            response.put(Parameter.SystemCountPowerON, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 4, copyBytes, 0, length);
            response.put(Parameter.SystemCountKeyHit, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 8, copyBytes, 0, length);
            response.put(Parameter.SystemCountTotalSwipes, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 12, copyBytes, 0, length);
            response.put(Parameter.SystemCountAudioJackInsertions, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 16, copyBytes, 0, length);
            response.put(Parameter.SystemCountUSBEvent, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 20, copyBytes, 0, length);
            response.put(Parameter.SystemCountBadSwipes, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 24, copyBytes, 0, length);
            response.put(Parameter.SystemCountFallbackSwipes, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 28, copyBytes, 0, length);
            response.put(Parameter.SystemCountChipInsertions, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 32, copyBytes, 0, length);
            response.put(Parameter.SystemCountPowerOnFailForChipCards, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 36, copyBytes, 0, length);
            response.put(Parameter.SystemCountAPDUFailForChipCards, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 40, copyBytes, 0, length);
            response.put(Parameter.SystemCountRFWupa, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 44, copyBytes, 0, length);
            response.put(Parameter.SystemCountClessActivateFail, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 48, copyBytes, 0, length);
            response.put(Parameter.SystemCountClessAPDUFail, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 52, copyBytes, 0, length);
            response.put(Parameter.SystemCountCharges, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 56, copyBytes, 0, length);
            response.put(Parameter.SystemCountBluetoothConnectionsLost, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 60, copyBytes, 0, length);
            response.put(Parameter.SystemCountOutOfBattery, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 64, copyBytes, 0, length);
            response.put(Parameter.SystemCountCompleteCharge, HexUtils.byteArrayToInt(copyBytes));
            System.arraycopy(responseBytes, 68, copyBytes, 0, length);
            response.put(Parameter.SystemCountCommands, HexUtils.byteArrayToInt(copyBytes));
        } catch (Exception ex) {
            LogUtils.write("parseDeviceStatistics", ex);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
            response.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        }
        return response;
    }


    public static EnumMap<Parameter, Object> parseReadMagneticCardDataCommandResponse(byte[] receiveBytes) {
        EnumMap<Parameter, Object> bindMap = new EnumMap(Parameter.class);
        int currIndex = 0;
        int length = 1;
        byte[] suspendTagValue = new byte[1];

        try {
            int totalLength = receiveBytes.length;
            System.arraycopy(receiveBytes, currIndex, suspendTagValue, 0, length);
            putTrackStatus(bindMap, suspendTagValue, 1);

            if (suspendTagValue[0] == 0) {
                length = receiveBytes[1] * 256 + receiveBytes[2];
                currIndex = 3;
                byte[] track1CodeArr = new byte[length];

                for (int i = 0; i < length; ++i) {
                    track1CodeArr[i] = (byte) (receiveBytes[currIndex + i] + 32);
                }

                bindMap.put(Parameter.Track1Data, ByteUtils.byteArray2HexString(track1CodeArr));
                currIndex += length;
                System.arraycopy(receiveBytes, currIndex, suspendTagValue, 0, 1);
                putTrackStatus(bindMap, suspendTagValue, 2);
                if (currIndex < totalLength && suspendTagValue[0] == 0) {
                    length = receiveBytes[currIndex + 1] * 256 + receiveBytes[currIndex + 2];
                    currIndex += 3;
                    byte[] track2CodeArr = new byte[length];

                    for (int i = 0; i < length; ++i) {
                        track2CodeArr[i] = (byte) (receiveBytes[currIndex + i] + 48);
                    }

                    bindMap.put(Parameter.Track2Data, ByteUtils.byteArray2HexString(track2CodeArr));
                    currIndex += length;
                    System.arraycopy(receiveBytes, currIndex, suspendTagValue, 0, 1);
                    if (currIndex < totalLength && suspendTagValue[0] == 0) {
                        length = receiveBytes[currIndex + 1] * 256 + receiveBytes[currIndex + 2];
                        currIndex += 3;
                        byte[] track3CodeArr = new byte[length];

                        for (int i = 0; i < length; ++i) {
                            track3CodeArr[i] = (byte) (receiveBytes[currIndex + i] + 48);
                        }

                        bindMap.put(Parameter.Track3Data, ByteUtils.byteArray2HexString(track3CodeArr));
                        currIndex += length;
                        System.arraycopy(receiveBytes, currIndex, suspendTagValue, 0, 1);
                        if (currIndex < totalLength && suspendTagValue[0] == 0) {
                            length = receiveBytes[currIndex + 1] * 256 + receiveBytes[currIndex + 2];
                            byte[] trackDataHexArr = new byte[length];
                            System.arraycopy(receiveBytes, currIndex + 3, trackDataHexArr, 0, length);
                            bindMap.put(Parameter.VirtualTrackData, ByteUtils.byteArray2HexString(trackDataHexArr));
                        }
                    }
                }
            } else {
                bindMap.put(Parameter.ResponseCode, ResponseCode.Error);
                bindMap.put(Parameter.ErrorCode, ErrorCode.TRACK_READ_ERROR);
            }

            bindMap.put(Parameter.FormatID, "97");
            bindMap.put(Parameter.CardType, CardType.MagneticStripe);
            populateCardFields(bindMap);
        } catch (Exception e) {
            LogUtils.write(LOG_TAG, e);
            bindMap.put(Parameter.ResponseCode, ResponseCode.Error);
        }

        return bindMap;
    }

    /**
     * Parses the response of the EMV command execution.
     *
     * @param command                     the command which was executed
     * @param amountDolList               if the command is EMVStartTransaction, the list with the amount DOL params
     * @param responseDolList             if the command is EMVStartTransaction and only the response DOL is returned,
     *                                    or if the command is EMVFinalApplicationSelection, or if the command is EMV data related or EMV
     *                                    complete, the list with the responseDOL params
     * @param onlineDolList               if the command is EMV data related, the list with the online DOL params
     * @param contactlessResponseDolList  if the command is EMVStartTransaction and Contactless response DOL is returned, or if the
     *                                    command is EMV complete transaction and the Contactless response DOL is returned
     * @param contactlessOnlineDolList    if the command is EMVStartTransaction and Contactless online DOL is returned
     * @param receiveBytes                the command response bytes
     * @return The EMV bind fields which were retrieved from the EMV bind response.
     */
    public static EnumMap<Parameter, Object> parseEMVCommandResponse(Command command, List<Parameter> amountDolList, List<Parameter> responseDolList,
                                                                     List<Parameter> onlineDolList, List<Parameter> contactlessResponseDolList,
                                                                     List<Parameter> contactlessOnlineDolList, byte[] receiveBytes) {
        EnumMap<Parameter, Object> response = new EnumMap(Parameter.class);
        try {
            ResponseType responseType = ResponseType.UNKNOWN;
            CardType cardType = CardType.ContactEMV;
            if (receiveBytes != null && receiveBytes.length > 0) {
                byte firstResponseByte = '\u0000';
                switch (command) {
                    case EMVStartTransaction:
                    case StartMagStripeTransaction:
                        firstResponseByte = receiveBytes[0];
                        if (firstResponseByte == 0 || (firstResponseByte & 255) == 144) {
                            responseType = ResponseType.CONTACT_AMOUNT_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseMap(amountDolList, receiveBytes, false, (receiveBytes[0] & 255) == 144));
                            break;
                        } else if (firstResponseByte == 1) {
                            responseType = ResponseType.LIST_OF_AIDS;
                            response.put(Parameter.ListOfApplicationIdentifiers, parseApplicationIdentifiers(receiveBytes));
                            break;
                        } else if ((firstResponseByte & 255) == 145) {
                            responseType = ResponseType.LIST_OF_AIDS;
                            response.put(Parameter.ListOfApplicationIdentifiers, parseApplicationIdentifiersWithLabel(receiveBytes));
                            break;
                        } else if (firstResponseByte == 2) {
                            responseType = ResponseType.MAGNETIC_CARD_DATA;
                            cardType = CardType.MagneticStripe;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseMagneticCardData(receiveBytes, false));
                            break;
                        } else if (firstResponseByte != 3 && (firstResponseByte & 255) != 147) {
                            if (firstResponseByte != 4 && (firstResponseByte & 255) != 148) {
                                if ((firstResponseByte & 255) == 149) {
                                    responseType = ResponseType.MAGNETIC_CARD_DATA;
                                    cardType = CardType.MagneticStripe;
                                    response.put(Parameter.FormatID, "77");
                                    response.putAll(parseMagneticCardData(receiveBytes, true));
                                } else if (firstResponseByte != 6 && (firstResponseByte & 255) != 150) {
                                    if (firstResponseByte != 7 && firstResponseByte != -105) {
                                        int startPan = findStartIndex(receiveBytes);
                                        if (startPan != -1) {
                                            cardType = CardType.MagneticStripe;
                                            response.put(Parameter.FormatID, "77");
                                            response.putAll(parseSwipedWkPan(receiveBytes));
                                        }
                                    } else {
                                        responseType = ResponseType.APPLE_VAS_RESPONSE;
                                        cardType = CardType.ContactlessEMV;
                                        response.put(Parameter.FormatID, "77");
                                        if (receiveBytes.length > 1) {
                                            response.put(Parameter.VasTransactionResult, VasResponseCode.getEnum(receiveBytes[1]));
                                        }
                                    }
                                } else {
                                    responseType = ResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL;
                                    response.put(Parameter.FormatID, "77");
                                    response.putAll(parseResponseMap(responseDolList, receiveBytes, false, (receiveBytes[0] & 255) == 150));
                                }
                            } else {
                                responseType = ResponseType.CONTACTLESS_ONLINE_DOL;
                                cardType = CardType.ContactlessEMV;
                                response.put(Parameter.FormatID, "77");
                                response.putAll(parseResponseMap(contactlessOnlineDolList, receiveBytes, true, (receiveBytes[0] & 255) == 148));
                            }
                        } else {
                            responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                            cardType = CardType.ContactlessEMV;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseMap(contactlessResponseDolList, receiveBytes, true, (receiveBytes[0] & 255) == 147));
                        }
                        break;
                    case EMVTransactionData:
                    case EMVContinueOnlineStartTransaction:
                    case EMVResumeTransaction:
                        firstResponseByte = receiveBytes[0];
                        if (firstResponseByte == 0 || (firstResponseByte & 255) == 144) {
                            responseType = ResponseType.CONTACT_RESPONSE_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseMap(responseDolList, receiveBytes, false, (receiveBytes[0] & 255) == 144));
                        } else if (firstResponseByte != 1 && (firstResponseByte & 255) != 145) {
                            if (firstResponseByte == 2 || (firstResponseByte & 255) == 146) {
                                responseType = ResponseType.CONTACT_RESPONSE_DOL;
                                response.put(Parameter.FormatID, "77");
                                response.putAll(parseResponseMap(responseDolList, receiveBytes, false, (receiveBytes[0] & 255) == 146));
                            }
                        } else {
                            responseType = ResponseType.CONTACT_ONLINE_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseMap(onlineDolList, receiveBytes, false, (receiveBytes[0] & 255) == 145));
                        }
                        break;
                    case EMVFinalApplicationSelection:
                        firstResponseByte = receiveBytes[0];
                        if (firstResponseByte == 0 || (firstResponseByte & 255) == 144) {
                            responseType = ResponseType.CONTACT_AMOUNT_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseMap(amountDolList, receiveBytes, false, (receiveBytes[0] & 255) == 144));
                        } else if (firstResponseByte == 1) {
                            responseType = ResponseType.LIST_OF_AIDS;
                            response.put(Parameter.ListOfApplicationIdentifiers, parseApplicationIdentifiers(receiveBytes));
                        } else if ((firstResponseByte & 255) == 145) {
                            responseType = ResponseType.LIST_OF_AIDS;
                            response.put(Parameter.ListOfApplicationIdentifiers, parseApplicationIdentifiersWithLabel(receiveBytes));
                        } else if (firstResponseByte == 2) {
                            responseType = ResponseType.MAGNETIC_CARD_DATA;
                            cardType = CardType.MagneticStripe;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseMagneticCardData(receiveBytes, false));
                        } else if (firstResponseByte == 6 || (firstResponseByte & 255) == 150) {
                            responseType = ResponseType.CONTACT_QUICK_CHIP_RESPONSE_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseMap(responseDolList, receiveBytes, false, (receiveBytes[0] & 255) == 150));
                        }
                        break;
                    case EMVCompleteTransaction:
                        firstResponseByte = receiveBytes[0];
                        if (firstResponseByte == 0 || (firstResponseByte & 255) == 144) {
                            responseType = ResponseType.CONTACT_RESPONSE_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseMap(responseDolList, receiveBytes, false, (receiveBytes[0] & 255) == 144));
                        } else if (firstResponseByte == 1 || (firstResponseByte & 255) == 145) {
                            cardType = CardType.ContactlessEMV;
                            responseType = ResponseType.CONTACTLESS_RESPONSE_DOL;
                            response.put(Parameter.FormatID, "77");
                            response.putAll(parseResponseMap(contactlessResponseDolList, receiveBytes, true, (receiveBytes[0] & 255) == 145));
                        }
                        break;
                    default:
                        return response;
                }
                response.put(Parameter.ResponseType, responseType);
                response.put(Parameter.CardType, cardType);
            } else {
                LogUtils.write(LOG_TAG, "empty response");
                response.put(Parameter.ResponseCode, ResponseCode.Error);
            }
        } catch (Exception ex) {
            LogUtils.write(LOG_TAG, ex);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return response;
    }

    public static EnumMap<Parameter, Object> parseKeyedCardDataReturned(byte[] responseBytes) {
        if (responseBytes == null || hasEncryptedFormat(responseBytes) || hasSwipedFormat(responseBytes) || hasKeyedFormat(responseBytes)) {
            EnumMap<Parameter, Object> map = new EnumMap(Parameter.class);
            try {
                map.put(Parameter.FormatID, "77");
                int maxLength = responseBytes.length - 4;
                if (maxLength >= 0) {
                    byte[] tagBytes = new byte[4];
                    byte[] lenBytes = new byte[4];
                    int currIndex = 0;
                    while (currIndex <= maxLength) {
                        System.arraycopy(responseBytes, currIndex, tagBytes, 1, 3);
                        int tag = (new BigInteger(tagBytes)).intValue();
                        currIndex += 3;
                        System.arraycopy(responseBytes, currIndex, lenBytes, 3, 1);
                        int len = (new BigInteger(lenBytes)).intValue();
                        byte[] tagValue = new byte[len];
                        System.arraycopy(responseBytes, ++currIndex, tagValue, 0, len);
                        currIndex += len;
                        if (Parameter.RoamEncryptedEMVdata.getTag() == tag) {
                            map.put(Parameter.RoamEncryptedEMVdata, ByteUtils.byteArray2HexString(tagValue));
                        } else if (Parameter.KSN.getTag() == tag) {
                            map.put(Parameter.KSN, new String(tagValue, "UTF-8"));
                        } else if (Parameter.ManuallyEnteredPAN.getTag() == tag) {
                            map.put(Parameter.ManuallyEnteredPAN, new String(tagValue, "UTF-8").replaceAll("", ""));
                            map.put(Parameter.RedactedCardNumber, new String(tagValue, "UTF-8").replaceAll("(?<=.{6}).(?=.{4})", "*"));
                        } else if (Parameter.ManuallyEnteredExpiryDate.getTag() == tag) {
                            map.put(Parameter.ManuallyEnteredExpiryDate, new String(tagValue, "UTF-8"));
                        }
                    }
                    if (map.containsKey(Parameter.RoamEncryptedEMVdata)) {
                        BaseTrackData.addPackEncryptedTrackData(map);
                    }
                } else {
                    LogUtils.write(LOG_TAG, "empty response");
                    map.put(Parameter.ResponseCode, ResponseCode.Error);
                }
            } catch (Exception ex) {
                LogUtils.write(LOG_TAG, ex);
                map.put(Parameter.ResponseCode, ResponseCode.Error);
            }
            return map;
        } else return parseManualEntryData(responseBytes);
    }

    private static EnumMap parseManualEntryData(byte[] receiveBytes) {
        EnumMap<Parameter, Object> response = new EnumMap(Parameter.class);

        try {
            int currIndex = 0;
            int panLength = receiveBytes[currIndex++];
            byte[] panBytes = new byte[panLength];
            System.arraycopy(receiveBytes, currIndex, panBytes, 0, panLength);
            String panValue = ByteUtils.byteArray2ASCIIString(panBytes);
            response.put(Parameter.ManuallyEnteredPAN, panValue);

            int expirationLength = 4;
            byte[] expBytes = new byte[expirationLength];
            currIndex += panLength;
            System.arraycopy(receiveBytes, currIndex, expBytes, 0, expirationLength);
            String expValue = ByteUtils.byteArray2ASCIIString(expBytes);
            response.put(Parameter.ManuallyEnteredExpiryDate, expValue);

            currIndex += expirationLength;
            int cvvLength = receiveBytes[currIndex++];
            if (cvvLength > 0) {
                byte[] cvvBytes = new byte[cvvLength];
                System.arraycopy(receiveBytes, currIndex, cvvBytes, 0, cvvLength);
                String cvvData = ByteUtils.byteArray2ASCIIString(cvvBytes);
                response.put(Parameter.CardSecurityCode, cvvData);
            }
        } catch (Exception ex) {
            LogUtils.write(LOG_TAG, ex);
            response.put(Parameter.ResponseCode, ResponseCode.Error);
        }
        return response;
    }

    public static EnumMap<Parameter, Object> parseEncryptedDataStatusCommandResponse(byte[] receiveBytes) {
        EnumMap<Parameter, Object> bindMap = new EnumMap(Parameter.class);

        try {
            byte[] ksnBytes = new byte[41];
            System.arraycopy(receiveBytes, 2, ksnBytes, 0, 41);

            byte status = receiveBytes[0];
            if (status == 2) {
                bindMap.put(Parameter.KSN, (new String(ksnBytes, "UTF-8")).substring(0, 20));
                int index = 47;
                byte shortLenValue = receiveBytes[46];
                int length = shortLenValue;
                if ((shortLenValue & 128) > 0) {
                    byte[] lengthOfLengthBytes = new byte[shortLenValue & 127];
                    System.arraycopy(receiveBytes, index, lengthOfLengthBytes, 0, lengthOfLengthBytes.length);
                    length = HexUtils.byteArrayToInt(lengthOfLengthBytes);
                    index += lengthOfLengthBytes.length;
                }

                byte[] encryptedTrack = new byte[length];
                System.arraycopy(receiveBytes, index, encryptedTrack, 0, encryptedTrack.length);
                bindMap.put(Parameter.EncryptedTrack, ByteUtils.byteArray2HexString(encryptedTrack));
            } else if (status == 1) {
                bindMap.put(Parameter.KSN, StringUtils.replaceNonASCIICharacters(new String(ksnBytes, "UTF-8")));
            }
        } catch (Exception ex) {
            LogUtils.write(LOG_TAG, ex);
        }

        return bindMap;
    }

    public static EnumMap<Parameter, Object> parseTDESBlockPINKeypadControlResponse(String response) {
        EnumMap<Parameter, Object> responseMap  = new EnumMap<>(Parameter.class);
        int encryptedPINLength = 16;
        int ksnLength = 20;
        int totalLength = encryptedPINLength + ksnLength;
        if (response.length() < totalLength) {
            responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
            responseMap.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            responseMap.put(Parameter.EncryptedIsoPinBlock, response.substring(0, encryptedPINLength));
            responseMap.put(Parameter.KSN, response.substring(encryptedPINLength, encryptedPINLength + ksnLength));
            if (response.length() > totalLength) {
                responseMap.put(Parameter.MACData, response.substring(totalLength));
            }
        }

        return responseMap;

    }

    public static EnumMap<Parameter, Object> parseMasterSessionPINKeypadControlResponse(String response) {
        EnumMap<Parameter, Object> responseMap  = new EnumMap<>(Parameter.class);
        int encryptedPINLength = 16;
        if (response.length() < encryptedPINLength) {
            responseMap.put(Parameter.ResponseCode, ResponseCode.Error);
            responseMap.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            responseMap.put(Parameter.EncryptedIsoPinBlock, response);
        }
        return responseMap;
    }

    static void fillFromTrack2Equivalent(EnumMap<Parameter, Object> response) {
        if (response.containsKey(Parameter.Track2EquivalentData) &&
                !response.get(Parameter.Track2EquivalentData).toString().isEmpty()) {
            BaseTrackData track2Equivalent = Track2EquivalentData.parse(response.get(Parameter.Track2EquivalentData).toString());
            if (track2Equivalent != null) {
                String cardNumber = track2Equivalent.getCardNumber();
                if (!cardNumber.isEmpty()) {
                    response.put(Parameter.PAN, cardNumber);
                }
                if (cardNumber.length() > 4) {
                    response.put(Parameter.Last4PANDigits, cardNumber.substring(cardNumber.length() - 4));
                }
                if (cardNumber.length() > 10) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(cardNumber.substring(0, 6));
                    for (int i = 0; i < cardNumber.length() - 10; i++) {
                        builder.append("*");
                    }
                    builder.append(cardNumber.substring(cardNumber.length() - 4));
                    response.put(Parameter.RedactedCardNumber, builder.toString());
                }
            }
        }
    }

    /**
     * Parses the EMV response DOL
     *
     * @param paramsList   The map list of EMV Tags which defines the response DOL
     * @param receiveBytes the bytes retrieved from the reader
     * @return The parsed response map.
     */
    private static EnumMap parseResponseMap(List<Parameter> paramsList, byte[] receiveBytes, boolean isContactlessSession, boolean isTLVFormatResponse) {

        EnumMap tlvParsedData;
        if (isTLVFormatResponse) {
            tlvParsedData = parseTlvResponse(receiveBytes);
        } else {
            tlvParsedData = parseFixedOrVariableTags(paramsList, receiveBytes, isContactlessSession);
        }
        fillFromTrack2Equivalent(tlvParsedData);
        return tlvParsedData;
    }

    private static JSONObject putJsonEntry(EnumMap<Parameter, Object> tlvParsedData, Parameter key, String tagType, String hexValue) {
        JSONObject jsonNode = null;
        if (tlvParsedData.containsKey(key)) {
            Object unknownTags = tlvParsedData.get(key);
            if (unknownTags instanceof JSONObject) {
                jsonNode = (JSONObject) unknownTags;
            }
        }
        if (jsonNode == null) jsonNode = new JSONObject();
        try {
            jsonNode.put(tagType, hexValue);
        } catch (JSONException ex) {
            LogUtils.write(LOG_TAG, ex);
        }
        return jsonNode;
    }


    private static EnumMap parseTlvResponse(byte[] receiveBytes) {
        EnumMap<Parameter, Object> tlvParsedData = new EnumMap(Parameter.class);
        Parameter param = null;
        StringBuilder tlvStringBuilder = new StringBuilder();
        int currIndex = 1;
        while (true) {
            try {
                if (currIndex >= receiveBytes.length) {
                    break;
                }
                int endIndex = currIndex + 1;
                int length;
                // Multi-byte tag: continue while the high bit of the following byte is set
                if ((receiveBytes[currIndex] & 31) == 31) {
                    while ((receiveBytes[endIndex] & 128) > 0) {
                        ++endIndex;
                    }
                    ++endIndex;
                }
                length = endIndex - currIndex;
                byte[] tagBytesHex = new byte[length];
                System.arraycopy(receiveBytes, currIndex, tagBytesHex, 0, tagBytesHex.length);
                String tagBytes = ByteUtils.byteArray2HexString(tagBytesHex);
                param = Parameter.getEnum(tagBytes);
                byte shortLenValue = receiveBytes[endIndex];
                int contentBytesLength = 0;
                if ((shortLenValue & 255) <= 127) {
                    contentBytesLength = shortLenValue & 255;
                    ++endIndex;
                } else if ((shortLenValue & 255) == 129) {
                    contentBytesLength = receiveBytes[endIndex + 1] & 255;
                    endIndex += 2;
                } else if ((shortLenValue & 255) == 130) {
                    byte[] lengthBytes = new byte[2];
                    System.arraycopy(receiveBytes, endIndex + 1, lengthBytes, 0, lengthBytes.length);
                    contentBytesLength = HexUtils.byteArrayToInt(lengthBytes);
                    endIndex += 3;
                }

                byte[] contentBytes = new byte[contentBytesLength];
                System.arraycopy(receiveBytes, endIndex, contentBytes, 0, contentBytesLength);
                currIndex = endIndex + contentBytesLength;

                String tlvTagHexString = ByteUtils.byteArray2HexString(contentBytes);
                tlvParsedData.put(Parameter.RawTags, putJsonEntry(tlvParsedData, Parameter.RawTags, tagBytes, tlvTagHexString));

                String result = "";
                String hexString;
                if (param.getTagValueFormat() == ValueFormat.ALPHABETIC || param.getTagValueFormat() == ValueFormat.ALPHANUMERIC || param.getTagValueFormat() == ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS) {
                    byte[] trimmedContentBytes = ByteUtils.trim(contentBytes);
                    if (trimmedContentBytes != null) {
                        result = StringUtils.replaceNonASCIICharacters(new String(trimmedContentBytes, "UTF-8"));
                        hexString = ByteUtils.byteArray2HexString(trimmedContentBytes);
                    } else {
                        result = "";
                        hexString = ByteUtils.byteArray2HexString(contentBytes);
                    }
                } else {
                    hexString = ByteUtils.byteArray2HexString(contentBytes);
                    result = hexString;
                }

                LogUtils.write("LandiReader", "tag-" + param.toString());
                if (shouldStoreTag(param, hexString)) {
                    if (param == Parameter.PAN) {
                        result = result.replaceAll("F+$", "");
                        LogUtils.write("LandiReader", "tag-" + param.toString() + "::value padding removed");
                    }
                    if (param == Parameter.Unknown) {
                        tlvParsedData.put(Parameter.UnknownTags, putJsonEntry(tlvParsedData, Parameter.UnknownTags, tagBytes, result));
                    }
                    tlvParsedData.put(param, result);
                }

                if (shouldStoreTag(param, hexString)) {
                    if (contentBytesLength > 255) {
                        tlvStringBuilder.append(String.format("%s%04X%s", param.getTagString(), hexString.length() / 2, hexString));
                    } else {
                        tlvStringBuilder.append(String.format("%s%02X%s", param.getTagString(), hexString.length() / 2, hexString));
                    }
                }
            } catch (Exception ex) {
                tlvParsedData.put(Parameter.ResponseCode, ResponseCode.Error);
                tlvParsedData.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
                break;
            }
        }
        tlvParsedData.put(Parameter.EMVTLVData, tlvStringBuilder.toString());
        LogUtils.write("LandiReader", Parameter.EMVTLVData.toString() + "::length-" + tlvStringBuilder.length());
        populateCardFields(tlvParsedData);
        return tlvParsedData;
    }

    private static EnumMap parseFixedOrVariableTags(List<Parameter> paramsList, byte[] receiveBytes, boolean isContactlessSession) {

        EnumMap<Parameter, Object> tlvParsedData;
        tlvParsedData = new EnumMap(Parameter.class);
        StringBuilder tlvStringBuilder = new StringBuilder();
        int currIndex = 1;

        try {
            if (paramsList == null || paramsList.size() == 0) {
                tlvParsedData.put(Parameter.ResponseCode, ResponseCode.Error);
            }

            for (Parameter param : paramsList) {

                int tagValueLength;
                LogUtils.write("LandiReader", "parsing param " + param.toString());
                if (!isContactlessSession && !param.isProprietary() && (!param.isVariableLength() || param.getTagValueFormat() != ValueFormat.BINARY)) {
                    tagValueLength = param.getMaxLength();
                    LogUtils.write("LandiReader", "param isFixedLength:: " + tagValueLength);
                } else {
                    tagValueLength = receiveBytes[currIndex++] << 8 | receiveBytes[currIndex++] & 255;
                    if (tagValueLength != 0 && (tagValueLength < param.getMinLength() || tagValueLength > param.getMaxLength())) {
                        LogUtils.write("LandiReader", "param length is inconsistent");
                    } else {
                        LogUtils.write("LandiReader", "param variableLength:: " + tagValueLength);
                    }
                }

                if (tagValueLength > 0) {
                    byte[] tagValue = new byte[tagValueLength];
                    System.arraycopy(receiveBytes, currIndex, tagValue, 0, tagValueLength);
                    currIndex += tagValueLength;

                    String tlvTagHexString = ByteUtils.byteArray2HexString(tagValue);
                    tlvParsedData.put(Parameter.RawTags, putJsonEntry(tlvParsedData, Parameter.RawTags, param.getTagString(), tlvTagHexString));

                    String result = "";
                    String hexString;
                    if (param.getTagValueFormat() != ValueFormat.ALPHABETIC && param.getTagValueFormat() != ValueFormat.ALPHANUMERIC && param.getTagValueFormat() != ValueFormat.ALPHANUMERIC_SPECIALCHARACTERS) {
                        hexString = ByteUtils.byteArray2HexString(tagValue);
                        result = hexString;
                    } else {
                        byte[] trimmedTagValue = ByteUtils.trim(tagValue);
                        if (trimmedTagValue != null) {
                            result = StringUtils.replaceNonASCIICharacters(new String(trimmedTagValue, "UTF-8"));
                            hexString = ByteUtils.byteArray2HexString(trimmedTagValue);
                        } else {
                            result = "";
                            hexString = ByteUtils.byteArray2HexString(tagValue);
                        }
                    }

                    LogUtils.write("LandiReader", "tag-" + param.toString());
                    if (shouldStoreTag(param, hexString)) {
                        if (param == Parameter.PAN) {
                            result = result.replaceAll("F+$", "");
                            LogUtils.write("LandiReader", "tag-" + param.toString() + "::value padding removed");
                        }
                        tlvParsedData.put(param, result);
                    }
                    if (shouldStoreTag(param, hexString)) {
                        if (tagValueLength > 255) {
                            tlvStringBuilder.append(String.format("%s%04X%s", param.getTagString(), hexString.length() / 2, hexString));
                        } else {
                            tlvStringBuilder.append(String.format("%s%02X%s", param.getTagString(), hexString.length() / 2, hexString));
                        }
                    }

                } else {
                    tlvParsedData.put(param, "");
                }
            }
            LogUtils.write("LandiReader", "input length" + receiveBytes.length + " currIndex " + currIndex);
        } catch (Exception ex) {
            if (!hasAllRequestedTags(paramsList, tlvParsedData)) {
                LogUtils.write(LOG_TAG, ex);
                tlvParsedData.put(Parameter.ResponseCode, ResponseCode.Error);
                tlvParsedData.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
            }
        }

        tlvParsedData.put(Parameter.EMVTLVData, tlvStringBuilder.toString());
        LogUtils.write("LandiReader", Parameter.EMVTLVData.toString() + "::length-" + tlvStringBuilder.length());
        populateCardFields(tlvParsedData);
        return tlvParsedData;
    }

    /**
     * Parses the list of application identifiers together with their labels.
     */
    private static List parseApplicationIdentifiersWithLabel(byte[] receiveBytes) {

        List<ApplicationIdentifier> applicationIdentifierList = new ArrayList<>();
        try {
            int currIndex = 1;
            while (currIndex < receiveBytes.length) {
                int tag = receiveBytes[currIndex] & 255;
                if (tag != 97) return null;
                int length = receiveBytes[currIndex + 1] & 255;
                tag = receiveBytes[currIndex + 2] & 255;
                if (tag != 159 && (receiveBytes[currIndex + 3] & 255) != 6) return null;
                int ridLength = receiveBytes[currIndex + 4] & 255;
                int index = currIndex + 5;
                byte[] ridBytes = new byte[ridLength];
                System.arraycopy(receiveBytes, index, ridBytes, 0, ridLength);
                String ridStr = ByteUtils.byteArray2HexString(ridBytes);
                index += ridLength;

                tag = receiveBytes[index++] & 255;
                if (tag != 80) return null;
                int pixLength = receiveBytes[index++] & 255;
                byte[] pixBytes = new byte[pixLength];
                System.arraycopy(receiveBytes, index, pixBytes, 0, pixLength);
                String label = ByteUtils.byteArray2ASCIIString(pixBytes);

                index += pixLength;
                tag = receiveBytes[index++] & 255;
                if (tag != 135) return null;
                int pixLeftOverLength = receiveBytes[index++] & 255;
                byte[] pixLeftOverBytes = new byte[pixLeftOverLength];
                System.arraycopy(receiveBytes, index, pixLeftOverBytes, 0, pixLeftOverLength);
                String pixLeftOverStr = ByteUtils.byteArray2HexString(pixLeftOverBytes);
                applicationIdentifierList.add(new ApplicationIdentifier(ridStr, pixLeftOverStr, label));
                // The next entry starts after the length given in the entry header
                currIndex += 2 + length;
            }
        } catch (Exception ex) {
            LogUtils.write(LOG_TAG, ex);
        }
        return applicationIdentifierList;
    }

    private static List parseApplicationIdentifiers(byte[] receiveBytes) {
        List<ApplicationIdentifier> applicationIdentifierList = new ArrayList();

        try {
            ApplicationIdentifier applicationIdentifier;
            int nCount = receiveBytes[1];
            int currIndex = 2;

            for (int index = 0; index < nCount; ++index) {
                byte ridBlockLength = receiveBytes[currIndex];
                ++currIndex;
                byte[] ridBlockBytes = new byte[ridBlockLength];
                System.arraycopy(receiveBytes, currIndex, ridBlockBytes, 0, ridBlockLength);
                String ridBlockStr = ByteUtils.byteArray2HexString(ridBlockBytes);
                currIndex += ridBlockLength;

                byte pixBlockLength = receiveBytes[currIndex];
                ++currIndex;
                byte[] pixBlockBytes = new byte[pixBlockLength];
                System.arraycopy(receiveBytes, currIndex, pixBlockBytes, 0, pixBlockLength);
                String pixStr = new String(pixBlockBytes, "UTF-8");
                currIndex += pixBlockLength;

                byte appVersionBlockLength = receiveBytes[currIndex];
                ++currIndex;
                Integer appVersionAsOneByte = appVersionBlockLength & 255;
                String appVersionStr = String.format("%02X", appVersionAsOneByte);
                applicationIdentifier = new ApplicationIdentifier(ridBlockStr, appVersionStr, pixStr);
                applicationIdentifierList.add(applicationIdentifier);
            }

        } catch (Exception ex) {
            LogUtils.write(LOG_TAG, ex);
        }

        return applicationIdentifierList;
    }

    /**
     * Parses magnetic stripe card data, either TLV formatted or as track blocks.
     */
    private static EnumMap parseMagneticCardData(byte[] receiveBytes, boolean isTLVFormatResponse) {
        EnumMap<Parameter, Object> tlvParsedData = new EnumMap(Parameter.class);

        if (isTLVFormatResponse) {
            tlvParsedData = parseTlvResponse(receiveBytes);
            if (tlvParsedData.containsKey(Parameter.SwipedDataTrack1)) {
                tlvParsedData.put(Parameter.Track1Status, "0000");
            }
            if (tlvParsedData.containsKey(Parameter.SwipedDataTrack2)) {
                tlvParsedData.put(Parameter.Track2Status, "0000");
            }
        } else {
            try {
                int currIndex = 1;
                while (currIndex < receiveBytes.length) {
                    currIndex = parseTrackData(receiveBytes, currIndex, tlvParsedData);
                }

                byte[] KSN = new byte[3];
                KSN[0] = -33;
                KSN[1] = -126;
                KSN[2] = 37;
                int encryptedTrackContentIndex = indexOfBytes(receiveBytes, KSN);
                if (-1 != encryptedTrackContentIndex) {
                    int encryptedTrackLen = receiveBytes[encryptedTrackContentIndex + 3];
                    int ksnStartIndex = encryptedTrackContentIndex + 4;
                    byte[] ksnArr = new byte[encryptedTrackLen];
                    System.arraycopy(receiveBytes, ksnStartIndex, ksnArr, 0, encryptedTrackLen);
                    tlvParsedData.put(Parameter.KSN, (new String(ksnArr, "UTF-8")).substring(0, 20));
                    ksnStartIndex += encryptedTrackLen;
                    int encryptedTrackLength = receiveBytes[ksnStartIndex + 3];
                    int valueStartIndex = ksnStartIndex + 4;
                    if ((encryptedTrackLength & 128) > 0) {
                        byte[] lengthOfLengthBytes = new byte[encryptedTrackLength & 127];
                        System.arraycopy(receiveBytes, valueStartIndex, lengthOfLengthBytes, 0, lengthOfLengthBytes.length);
                        encryptedTrackLength = HexUtils.byteArrayToInt(lengthOfLengthBytes);
                        valueStartIndex += lengthOfLengthBytes.length;
                    }

                    byte[] encryptedTrackBytes = new byte[encryptedTrackLength];
                    System.arraycopy(receiveBytes, valueStartIndex, encryptedTrackBytes, 0, encryptedTrackLength);
                    tlvParsedData.put(Parameter.EncryptedTrack, ByteUtils.byteArray2HexString(encryptedTrackBytes));
                }

                byte[] TrackData2 = new byte[3];
                TrackData2[0] = -33;
                TrackData2[1] = -126;
                TrackData2[2] = 74;
                encryptedTrackContentIndex = indexOfBytes(receiveBytes, TrackData2);
                if (-1 != encryptedTrackContentIndex) {
                    int encryptedTrackLen = receiveBytes[encryptedTrackContentIndex + 3];
                    int ksnStartIndex = encryptedTrackContentIndex + 4;
                    byte[] ksnArr = new byte[encryptedTrackLen];
                    System.arraycopy(receiveBytes, ksnStartIndex, ksnArr, 0, encryptedTrackLen);
                    tlvParsedData.put(Parameter.KSN, ByteUtils.byteArray2HexString(ksnArr));
                    ksnStartIndex += encryptedTrackLen;
                    int encryptedTrackLength = receiveBytes[ksnStartIndex + 3];
                    int valueStartIndex = ksnStartIndex + 4;
                    if ((encryptedTrackLength & 128) > 0) {
                        byte[] lengthOfLengthBytes = new byte[encryptedTrackLength & 127];
                        System.arraycopy(receiveBytes, valueStartIndex, lengthOfLengthBytes, 0, lengthOfLengthBytes.length);
                        encryptedTrackLength = HexUtils.byteArrayToInt(lengthOfLengthBytes);
                        valueStartIndex += lengthOfLengthBytes.length;
                    }

                    byte[] encryptedTrackBytes = new byte[encryptedTrackLength];
                    System.arraycopy(receiveBytes, valueStartIndex, encryptedTrackBytes, 0, encryptedTrackLength);
                    tlvParsedData.put(Parameter.EncryptedTrack, ByteUtils.byteArray2HexString(encryptedTrackBytes));
                }
            } catch (Exception e) {
                LogUtils.write(LOG_TAG, e);
                tlvParsedData.put(Parameter.ResponseCode, ResponseCode.Error);
            }
        }
        tlvParsedData.put(Parameter.CardType, CardType.MagneticStripe);
        populateCardFields(tlvParsedData);

        byte[] rsaEncryptedDataWMTag = new byte[3];
        rsaEncryptedDataWMTag[0] = -33;
        rsaEncryptedDataWMTag[1] = -126;
        rsaEncryptedDataWMTag[2] = 71;
        int tagIndex = indexOfBytes(receiveBytes, rsaEncryptedDataWMTag);
        if (-1 != tagIndex) {
            String rsaEncryptedDataWM = readTagValueHex(receiveBytes, tagIndex);
            tlvParsedData.put(Parameter.RSAEncryptedDataWM, rsaEncryptedDataWM);
        }

        byte[] rsaEncryptedDataOAEPTag = new byte[3];
        rsaEncryptedDataOAEPTag[0] = -33;
        rsaEncryptedDataOAEPTag[1] = -126;
        rsaEncryptedDataOAEPTag[2] = 69;
        tagIndex = indexOfBytes(receiveBytes, rsaEncryptedDataOAEPTag);
        if (-1 != tagIndex) {
            String rsaEncryptedData = readTagValueHex(receiveBytes, tagIndex);
            tlvParsedData.put(Parameter.RSAEncryptedDataOAEP, rsaEncryptedData);
        }

        byte[] rsaKeyIDOAEPTag = new byte[3];
        rsaKeyIDOAEPTag[0] = -33;
        rsaKeyIDOAEPTag[1] = -126;
        rsaKeyIDOAEPTag[2] = 70;
        tagIndex = indexOfBytes(receiveBytes, rsaKeyIDOAEPTag);
        if (-1 != tagIndex) {
            String rsaKeyIDOAEP = readTagValueHex(receiveBytes, tagIndex);
            tlvParsedData.put(Parameter.RSAKeyIDOAEP, rsaKeyIDOAEP);
        }

        byte[] rsaKeyIDWMTag = new byte[3];
        rsaKeyIDWMTag[0] = -33;
        rsaKeyIDWMTag[1] = -126;
        rsaKeyIDWMTag[2] = 72;
        tagIndex = indexOfBytes(receiveBytes, rsaKeyIDWMTag);
        if (-1 != tagIndex) {
            String rsaKeyIDWM = readTagValueHex(receiveBytes, tagIndex);
            tlvParsedData.put(Parameter.RSAKeyIDWM, rsaKeyIDWM);
        }

        if (tlvParsedData.containsKey(Parameter.EMVTLVData)) {
            tlvParsedData.remove(Parameter.EMVTLVData);
        }

        if (tlvParsedData.containsKey(Parameter.RoamEncryptedEMVdata)) {
            tlvParsedData.put(Parameter.EncryptedTrack, tlvParsedData.get(Parameter.RoamEncryptedEMVdata));
            tlvParsedData.remove(Parameter.RoamEncryptedEMVdata);
        }
        return tlvParsedData;
    }

    /**
     * Reads the value of the 3 byte tag found at tagIndex, supporting the long length form, as hex.
     */
    private static String readTagValueHex(byte[] receiveBytes, int tagIndex) {
        int valueStartIndex = tagIndex + 4;
        int valueLength = receiveBytes[tagIndex + 3];
        if ((valueLength & 128) > 0) {
            byte[] lengthOfLengthBytes = new byte[valueLength & 127];
            System.arraycopy(receiveBytes, valueStartIndex, lengthOfLengthBytes, 0, lengthOfLengthBytes.length);
            valueLength = HexUtils.byteArrayToInt(lengthOfLengthBytes);
            valueStartIndex += lengthOfLengthBytes.length;
        }
        byte[] valueBytes = new byte[valueLength];
        System.arraycopy(receiveBytes, valueStartIndex, valueBytes, 0, valueLength);
        return ByteUtils.byteArray2HexString(valueBytes);
    }

    public static int parseTrackData(byte[] data, int currentIndex, EnumMap<Parameter, Object> tlvParsedData) {
        int trackDataLen = 0;
        byte[] trackStatusBytes = new byte[2];
        try {
            byte currentTrackNumber = data[currentIndex++];
            System.arraycopy(data, currentIndex, trackStatusBytes, 0, trackStatusBytes.length);
            currentIndex += 2;
            boolean shouldParse = trackStatusBytes[0] == 0 && trackStatusBytes[1] == 0;
            trackDataLen = data[currentIndex++] * 256 + data[currentIndex];
            ++currentIndex;
            putTrackStatus(tlvParsedData, trackStatusBytes, currentTrackNumber);
            if (shouldParse && trackDataLen > 0 && currentIndex + trackDataLen <= data.length) {
                byte[] trackDataBytes = new byte[trackDataLen];
                System.arraycopy(data, currentIndex, trackDataBytes, 0, trackDataLen);
                switch (currentTrackNumber) {
                    case 1:
                        tlvParsedData.put(Parameter.Track1Data, ByteUtils.byteArray2HexString(trackDataBytes));
                        break;
                    case 2:
                        tlvParsedData.put(Parameter.Track2Data, ByteUtils.byteArray2HexString(trackDataBytes));
                        break;
                    case 3:
                        tlvParsedData.put(Parameter.Track3Data, ByteUtils.byteArray2HexString(trackDataBytes));
                        break;
                    case 4:
                        tlvParsedData.put(Parameter.VirtualTrackData, ByteUtils.byteArray2HexString(trackDataBytes));
                        break;
                    case 5:
                        tlvParsedData.put(Parameter.VirtualTrack5Data, ByteUtils.byteArray2HexString(trackDataBytes));
                        break;
                    case 6:
                        tlvParsedData.put(Parameter.VirtualTrack6Data, ByteUtils.byteArray2HexString(trackDataBytes));
                        break;
                    default:
                        currentIndex = data.length;
                }
            } else if (currentTrackNumber < 1 || currentTrackNumber > 4) {
                return data.length;
            }
        } catch (Exception ex) {
            LogUtils.write("Parse track data", ex);
            return data.length;
        }
        return currentIndex + trackDataLen;
    }

    public static EnumMap<Parameter, Object> parseKeyPressedCaptured(byte[] receiveBytes) {
        EnumMap<Parameter, Object> bindMap = new EnumMap(Parameter.class);
        String value = "Unknown Key";
        byte keyCode = receiveBytes[0];
        if (keyCode == 13) {
            value = "Enter Key";
        } else if (keyCode == 27) {
            value = "Cancel Key";
        } else if (keyCode == 127) {
            value = "Clear Key";
        }

        bindMap.put(Parameter.CaptureKeyPress, value);
        return bindMap;
    }

    private static boolean isPrivateFileName(String fileName) {
        char c = fileName.charAt(21);
        return (c == 'P' || c == 'p');
    }

    private static boolean shouldStoreTag(Parameter param, String hexString) {
        if (param == Parameter.PAN) return !hexString.matches("");
        return true;
    }

    private static void putTrackStatus(EnumMap<Parameter, Object> tlvParsedData, byte[] trackStatusBytes, int currentTrackNumber) {
        String statusHex = ByteUtils.byteArray2HexString(trackStatusBytes);
        switch (currentTrackNumber) {
            case 1:
                tlvParsedData.put(Parameter.Track1Status, statusHex);
                break;
            case 2:
                tlvParsedData.put(Parameter.Track2Status, statusHex);
                break;
            default:
                break;
        }
    }

    private static void populateCardFields(EnumMap<Parameter, Object> tlvParsedData) {
        String swipedDataTrack1Str = null;
        String swipedDataTrack2Str = null;
        if (tlvParsedData.get(Parameter.Track1Data) != null) {
            swipedDataTrack1Str = tlvParsedData.get(Parameter.Track1Data).toString();
        } else if (tlvParsedData.get(Parameter.SwipedDataTrack1) != null) {
            swipedDataTrack1Str = tlvParsedData.get(Parameter.SwipedDataTrack1).toString();
        }
        Track1Data track1Data = Track1Data.parse(swipedDataTrack1Str);

        if (tlvParsedData.get(Parameter.Track2Data) != null) {
            swipedDataTrack2Str = tlvParsedData.get(Parameter.Track2Data).toString();
        } else if (tlvParsedData.get(Parameter.SwipedDataTrack2) != null) {
            swipedDataTrack2Str = tlvParsedData.get(Parameter.SwipedDataTrack2).toString();
        }
        Track2Data track2Data = Track2Data.parse(swipedDataTrack2Str);
        Track2EquivalentData track2EquivData = Track2EquivalentData.parse(tlvParsedData.get(Parameter.Track2EquivalentData) == null ? null : tlvParsedData.get(Parameter.Track2EquivalentData).toString());
        String onGuardDataStr = null;
        String onGuardDataStr5 = null;
        String onGuardDataStr6 = null;

        if (tlvParsedData.containsKey(Parameter.VirtualTrackData)) {
            onGuardDataStr = tlvParsedData.get(Parameter.VirtualTrackData).toString();
        }

        if (tlvParsedData.containsKey(Parameter.VirtualTrack5Data)) {
            onGuardDataStr5 = tlvParsedData.get(Parameter.VirtualTrack5Data).toString();
        }

        if (tlvParsedData.containsKey(Parameter.VirtualTrack6Data)) {
            onGuardDataStr6 = tlvParsedData.get(Parameter.VirtualTrack6Data).toString();
        }

        if (track2Data != null) {
            fillMissingCardFields(track2Data, tlvParsedData);
        }

        if (track1Data != null) {
            fillMissingCardFields(track1Data, tlvParsedData);
        }

        if (track2EquivData != null) {
            fillMissingCardFields(track2EquivData, tlvParsedData);
        }

        if (onGuardDataStr != null) {
            if (!tlvParsedData.containsKey(Parameter.PAN) || TextUtils.isEmpty((String) tlvParsedData.get(Parameter.PAN))) {
                String genericOnGuardStr = LandiResponseParser.onGuardPANtoGenericPAN(onGuardDataStr);
                String genericPan = HexUtils.convertHexToString(genericOnGuardStr);
                tlvParsedData.put(Parameter.PAN, genericPan);
            }
        }

        if (onGuardDataStr5 != null) {
            if (onGuardDataStr5.length() >= 18) {
                tlvParsedData.put(Parameter.ServiceCode, HexUtils.convertHexToString(onGuardDataStr5.substring(12, 18)));
            }

            if (onGuardDataStr5.length() > 18) {
                tlvParsedData.put(Parameter.CardHolderName, HexUtils.convertHexToString(onGuardDataStr5.substring(18)));
            }
        }


        if (onGuardDataStr6 != null) {
            if (onGuardDataStr6.length() >= 12) {
                tlvParsedData.put(Parameter.First6PANDigits, HexUtils.convertHexToString(onGuardDataStr6.substring(0, 12)));
            }

            if (onGuardDataStr6.length() >= 20) {
                tlvParsedData.put(Parameter.Last4PANDigits, HexUtils.convertHexToString(onGuardDataStr6.substring(12, 20)));
            }

            if (onGuardDataStr6.length() >= 28) {
                tlvParsedData.put(Parameter.CardExpDate, HexUtils.convertHexToString(onGuardDataStr6.substring(20, 28)));
            }

            if (onGuardDataStr6.length() >= 34) {
                tlvParsedData.put(Parameter.ServiceCode, HexUtils.convertHexToString(onGuardDataStr6.substring(28, 34)));
            }

            if (onGuardDataStr6.length() > 34) {
                tlvParsedData.put(Parameter.CardHolderName, HexUtils.convertHexToString(onGuardDataStr6.substring(34)));
            }
        }


    }

    private static void fillMissingCardFields(BaseTrackData trackData, EnumMap<Parameter, Object> tlvParsedData) {
        if (!tlvParsedData.containsKey(Parameter.Last4PANDigits) && !TextUtils.isEmpty(trackData.getCardLast4Digits())) {
            tlvParsedData.put(Parameter.Last4PANDigits, trackData.getCardLast4Digits());
        }

        if (!tlvParsedData.containsKey(Parameter.PAN) && !TextUtils.isEmpty(trackData.getCardNumber())) {
            tlvParsedData.put(Parameter.PAN, trackData.getCardNumber());
        }

        if (!tlvParsedData.containsKey(Parameter.RedactedCardNumber) && !TextUtils.isEmpty(trackData.getRedactedCardNumber())) {
            tlvParsedData.put(Parameter.RedactedCardNumber, trackData.getRedactedCardNumber());
        }

        if (!tlvParsedData.containsKey(Parameter.CardHolderName) && !TextUtils.isEmpty(trackData.getCardHolderName())) {
            tlvParsedData.put(Parameter.CardHolderName, trackData.getCardHolderName());
        }

        if (!tlvParsedData.containsKey(Parameter.CardExpDate) && !TextUtils.isEmpty(trackData.getExpirationDate())) {
            tlvParsedData.put(Parameter.CardExpDate, trackData.getExpirationDate());
        }
    }

    private static int indexOfBytes(byte[] outerArray, byte[] smallerArray) {
        for (int i = 0; i < outerArray.length - smallerArray.length + 1; ++i) {
            boolean found = true;

            for (int j = 0; j < smallerArray.length; ++j) {
                if (outerArray[i + j] != smallerArray[j]) {
                    found = false;
                    break;
                }
            }

            if (found) return i;
        }

        return -1;
    }


    private static boolean hasAllRequestedTags(List<Parameter> requestedTags, EnumMap<Parameter, Object> tlvParsedData) {
        if (requestedTags == null || !(requestedTags.contains(Parameter.KSN) && requestedTags.contains(Parameter.EncryptedTrack)))
            return false;
        for (Parameter param : requestedTags) {
            if (Parameter.KSN == param) continue;
            if (Parameter.EncryptedTrack == param) continue;

            if (!tlvParsedData.containsKey(param)) {
                return false;
            }
        }
        return true;
    }

    private static int findStartIndex(byte[] receiveBytes) {
        byte[] start = new byte[]{};
        return indexOfBytes(receiveBytes, start);
    }

    private static boolean hasEncryptedFormat(byte[] receiveBytes) {
        byte[] start = new byte[]{-33, -126, 38};
        return indexOfBytes(receiveBytes, start) >= 0;
    }

    private static boolean hasSwipedFormat(byte[] receiveBytes) {
        byte[] start = new byte[]{-33, -126, 37};
        return indexOfBytes(receiveBytes, start) >= 0;
    }

    private static boolean hasKeyedFormat(byte[] receiveBytes) {
        byte[] start = new byte[]{-33, -126, 40};
        return indexOfBytes(receiveBytes, start) >= 0;
    }

    private static EnumMap parseSwipedWkPan(byte[] receiveBytes) {
        EnumMap<Parameter, Object> tlvParsedData = new EnumMap(Parameter.class);

        int startIndex = findStartIndex(receiveBytes);
        if (-1 == startIndex) return tlvParsedData;

        int index = startIndex + 4;
        int length = receiveBytes[startIndex + 3];
        if ((length & 128) > 0) {
            byte[] lengthOfLengthBytes = new byte[length & 127];
            System.arraycopy(receiveBytes, index, lengthOfLengthBytes, 0, lengthOfLengthBytes.length);
            length = HexUtils.byteArrayToInt(lengthOfLengthBytes);
            index += lengthOfLengthBytes.length;
        }

        byte[] trackBytes = new byte[length];
        System.arraycopy(receiveBytes, index, trackBytes, 0, trackBytes.length);
        String trackStr = ByteUtils.byteArray2HexString(trackBytes);
        tlvParsedData.put(Parameter.SwipedDataWKPAN, trackStr);
        return tlvParsedData;
    }

    public static CardInsertionStatus parseCardInsertionStatusResponse(byte[] value) {
        CardInsertionStatus insertionStatus = CardInsertionStatus.Unknown;
        if (value != null && value.length > 0) {
            byte response = value[0];
            switch (response) {
                case -1:
                    insertionStatus = CardInsertionStatus.FullyInserted;
                    break;
                case 0:
                    insertionStatus = CardInsertionStatus.FullyRemoved;
                    break;
                case 16:
                    insertionStatus = CardInsertionStatus.ICCFullyRemoved;
                    break;
                case 17:
                    insertionStatus = CardInsertionStatus.ICCFullyInserted;
                    break;
                case 18:
                    insertionStatus = CardInsertionStatus.RFFullyRemoved;
                    break;
                case 19:
                    insertionStatus = CardInsertionStatus.RFFullyInserted;
            }
        }

        return insertionStatus;
    }

    public static boolean parseCardPresenceInRFFieldStatusResponse(byte[] value) {
        boolean presenceFlag = false;
        if (value != null && value.length > 0) {
            byte response = value[0];
            switch (response) {
                case 0:
                    presenceFlag = false;
                    break;
                case -1:
                    presenceFlag = true;
            }
        }

        return presenceFlag;
    }

    public static int parseCustomMenuSelectionResponse(byte[] responseBytes) {
        if (responseBytes.length == 0) return -1;
        return HexUtils.byteArrayToInt(responseBytes);
    }

    public static Map<String, Object> parseDeviceLogsResponse(byte[] responseBytes) {
        Map<String, Object> responseBundle = new HashMap();
        responseBundle.put("logRemainingIndicatorKey", responseBytes[0] != 0);
        responseBundle.put("logKey", new String(Arrays.copyOfRange(responseBytes, 1, responseBytes.length)));
        return responseBundle;
    }

    public static Map<String, Object> parseReadDeviceInfoResponse(byte[] resultMessage) {
        Map<String, Object> readInfoResponseBundle = new HashMap();
        readInfoResponseBundle.put("deviceInfoRemainingIndicatorKey", resultMessage[0] != 0);
        readInfoResponseBundle.put("deviceInfoKey", new String(Arrays.copyOfRange(resultMessage, 1, resultMessage.length)));
        return readInfoResponseBundle;
    }

    public static EnumMap<Parameter, Object> parseVasData(byte[] receiveData) {
        EnumMap<Parameter, Object> result = new EnumMap(Parameter.class);
        if (receiveData.length >= 2) {
            int rspCode = receiveData[1];
            switch (rspCode) {
                case 0:
                    try {
                        result.put(Parameter.VasResponseCodeInfo, VasResponseCode.getEnum(receiveData[0]));
                        int passNameLen = receiveData[2];
                        byte[] passName = new byte[passNameLen];
                        System.arraycopy(receiveData, 3, passName, 0, passNameLen);
                        int passTypeIdentifierLen = receiveData[3 + passNameLen];
                        byte[] passTypeIdentifier = new byte[passTypeIdentifierLen];
                        System.arraycopy(receiveData, 3 + passNameLen + 1, passTypeIdentifier, 0, passTypeIdentifierLen);
                        int dataLen = receiveData[3 + passNameLen + 1 + passTypeIdentifierLen];
                        byte[] data = new byte[dataLen];
                        System.arraycopy(receiveData, 3 + passNameLen + 1 + passTypeIdentifierLen + 1, data, 0, dataLen);
                        result.put(Parameter.VasData, new VasData(StringUtils.replaceNonASCIICharacters(new String(passName, "UTF-8")), ByteUtils.byteArray2HexString(passTypeIdentifier), ByteUtils.byteArray2HexString(data)));
                    } catch (Exception ex) {
                        LogUtils.write(LOG_TAG, ex);
                        result.put(Parameter.ResponseCode, ResponseCode.Error);
                    }
                    break;
                case 2:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.VasBadValue);
                    break;
                case 20:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.VasParameterNotSet);
            }
        }

        return result;
    }

    public static EnumMap<Parameter, Object> parseVASDataForParameter(byte[] receiveData, Parameter paramName) {
        EnumMap<Parameter, Object> result = new EnumMap(Parameter.class);
        int currIndex = 0;
        int length = receiveData[currIndex++];
        String resultString = readUtf8Field(receiveData, currIndex, length);
        result.put(paramName, resultString);
        return result;
    }

    private static String readUtf8Field(byte[] receiveData, int currIndex, int length) {
        byte[] resultBytes = new byte[length];
        System.arraycopy(receiveData, currIndex, resultBytes, 0, length);

        try {
            return new String(resultBytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static EnumMap<Parameter, Object> parseUpdateRsaOaepPublicKeyResponse(byte[] receiveData) {
        EnumMap<Parameter, Object> result = new EnumMap(Parameter.class);
        if (receiveData != null && receiveData.length >= 8) {
            byte responseCode = receiveData[5];
            switch (responseCode) {
                case 1:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
                    break;
                case 2:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyWithSameNameExists);
                    break;
                case 3:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.RsaOaepSignatureCheckFailed);
                    break;
                case 4:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.RsaOaepFileSystemFailure);
            }
            result.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(receiveData));
        }
        return result;
    }

    public static EnumMap<Parameter, Object> parseSelectAndDeletePublicKeyResponse(byte[] receiveData) {
        EnumMap<Parameter, Object> result = new EnumMap(Parameter.class);
        if (receiveData != null && receiveData.length >= 8) {
            byte responseCode = receiveData[5];
            switch (responseCode) {
                case 1:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
                    break;
                case 2:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyNotFound);
                    break;
                case 3:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.RsaOaepKeyCurrentlyInUse);
                    break;
                case 4:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.RsaOaepFileSystemFailure);
            }
            result.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(receiveData));
        }
        return result;
    }

    public static EnumMap<Parameter, Object> parseLoadRsaOaepCertificateResponse(byte[] receiveData) {
        EnumMap<Parameter, Object> result = new EnumMap(Parameter.class);
        if (receiveData != null && receiveData.length >= 8) {
            byte responseCode = receiveData[5];
            switch (responseCode) {
                case 1:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.RsaOaepInvalidRequest);
                    break;
                case 2:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.RsaOaepParentCertificateNotFound);
                    break;
                case 3:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.RsaOaepValidationFailed);
                    break;
                case 4:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.RsaOaepPrimaryKeyNotFound);
                    break;
                case 5:
                    result.put(Parameter.ResponseCode, ResponseCode.Error);
                    result.put(Parameter.ErrorCode, ErrorCode.RsaOaepEncyryptionKeyIdNotFound);
            }
            result.put(Parameter.RawResponse, ByteUtils.byteArray2HexString(receiveData));
        }
        return result;
    }

    public static EnumMap<Parameter, Object> parseAPDUExchangeCommandResponse(byte[] receiveBytes) {
        EnumMap<Parameter, Object> tlvParsedData = new EnumMap(Parameter.class);

        try {
            if (receiveBytes[0] == 0) {
                byte iccAPDULength = receiveBytes[6];
                byte[] iccAPDUBytes = new byte[iccAPDULength];
                System.arraycopy(receiveBytes, 7, iccAPDUBytes, 0, iccAPDUBytes.length);
                tlvParsedData.put(Parameter.APDUAnswer, ByteUtils.byteArray2HexString(iccAPDUBytes));
            } else {
                byte[] KSN = new byte[41];
                System.arraycopy(receiveBytes, 2, KSN, 0, 41);
                tlvParsedData.put(Parameter.KSN, (new String(KSN, "UTF-8")).substring(0, 20));
                if (receiveBytes[0] == 2) {
                    int index = 47;
                    byte shortLenValue = receiveBytes[46];
                    int length = shortLenValue;
                    if ((shortLenValue & 128) > 0) {
                        byte[] lengthOfLengthBytes = new byte[shortLenValue & 127];
                        System.arraycopy(receiveBytes, index, lengthOfLengthBytes, 0, lengthOfLengthBytes.length);
                        length = HexUtils.byteArrayToInt(lengthOfLengthBytes);
                        index += lengthOfLengthBytes.length;
                    }

                    byte[] encryptedTrack = new byte[length];
                    System.arraycopy(receiveBytes, index, encryptedTrack, 0, encryptedTrack.length);
                    tlvParsedData.put(Parameter.EncryptedTrack, ByteUtils.byteArray2HexString(encryptedTrack));
                }
            }
        } catch (Exception ex) {
            LogUtils.write(LOG_TAG, ex);
        }

        return tlvParsedData;
    }

    public static EnumMap<Parameter, Object> parseComputeMacResponse(String receiveBytes) {

        EnumMap<Parameter, Object> tlvParsedData = new EnumMap(Parameter.class);
        if (receiveBytes == null || receiveBytes.length() < 8) {
            tlvParsedData.put(Parameter.ResponseCode, ResponseCode.Error);
            tlvParsedData.put(Parameter.ErrorCode, ErrorCode.InvalidCommandResponse);
        } else {
            tlvParsedData.put(Parameter.ComputedMac, receiveBytes);
        }
        return tlvParsedData;
    }

    public static boolean parseVerifyMacResponse(byte[] receiveBytes) {
        if (receiveBytes != null && receiveBytes.length > 0) {
            if (receiveBytes[0] == 0) {
                return true;
            } else {
                return false;
            }
        } else return false;
    }

    public static String onGuardPANtoGenericPAN(String data) {
        char[] stringCharArray = data.toCharArray();

        for (int i = 0; i < stringCharArray.length; ++i) {
            if (i % 2 == 0) {
                stringCharArray[i] = 51;
            }
        }

        return String.valueOf(stringCharArray);
    }

    public static class ReadMifareUltralightError extends CommandResponse {
        public ReadMifareUltralightError() {
            super(Command.ReadMifareUltralight, ResponseCode.Error);
        }
    }

    public static class ReadMifareUltralightContinue extends CommandResponse {
        public ReadMifareUltralightContinue() {
            super(Command.ReadMifareUltralight, ResponseCode.Suspended);
        }
    }

    public static class ReadMifareUltralightSuccess extends CommandResponse {
        public ReadMifareUltralightSuccess(String uuid, String languageCode, String text) {
            super(Command.ReadMifareUltralight, ResponseCode.Success);

            // UUID is always filled
            put(Parameter.MifareUltralightUUID, uuid);

            // Optional
            if (languageCode != null) {
                put(Parameter.MifareUltralightLanguageCode, languageCode);
            }

            // Optional
            if (text != null) {
                put(Parameter.MifareUltralightText, text);
            }
        }

        public String getUuid() {
            return (String) get(Parameter.MifareUltralightUUID);
        }

        public String getLanguageCode() {
            return (String) get(Parameter.MifareUltralightLanguageCode);
        }

        public String getText() {
            return (String) get(Parameter.MifareUltralightText);
        }
    }

    public static EnumMap<Parameter, Object> parseReadMifareUltralightCommandResponse(byte[] receiveBytes) {
        if (receiveBytes.length < 24) {
            return new ReadMifareUltralightContinue();
        }

        String uuid = ByteUtils.byteArray2HexString(new byte[]{receiveBytes[0], receiveBytes[1], receiveBytes[2], receiveBytes[4], receiveBytes[5], receiveBytes[6], receiveBytes[7]});

        int payloadLength = receiveBytes[20];

        // Empty
        if (payloadLength == 0) {
            return new ReadMifareUltralightSuccess(uuid, null, null);
        }

        // Not "Text"
        if (receiveBytes[21] != 'T') {
            return new ReadMifareUltralightSuccess(uuid, null, null);
        }

        // Both language code bytes must have been received
        if (receiveBytes.length < 25) {
            return new ReadMifareUltralightContinue();
        }

        // Language Code
        String languageCode = new String(new char[]{(char) (receiveBytes[23] & 0x00FF), (char) (receiveBytes[24] & 0x00FF)});

        int currentIndex = 25;
        int maxIndex = 22 + payloadLength;

        StringBuilder sb = new StringBuilder();
        for (int i = currentIndex; i < Math.min(maxIndex, receiveBytes.length); i++) {
            byte ch = receiveBytes[i];
            if ((ch & 0x00FF) != 0xFE) {
                sb.append((char) (ch & 0x00FF));
            } else {
                return new ReadMifareUltralightSuccess(uuid, languageCode, sb.toString());
            }
        }

        // Wait for more data while the payload is incomplete
        if (receiveBytes.length < maxIndex) {
            return new ReadMifareUltralightContinue();
        } else {
            return new ReadMifareUltralightSuccess(uuid, languageCode, sb.toString());
        }
    }

    public static class CommandResponse extends EnumMap<Parameter, Object> {
        public CommandResponse(Command command, ResponseCode responseCode) {
            super(Parameter.class);

            put(Parameter.Command, command);
            put(Parameter.ResponseCode, responseCode);
        }

        public Command getCommand() {
            return (Command) get(Parameter.Command);
        }

        public ResponseCode getResponseCode() {
            return (ResponseCode) get(Parameter.ResponseCode);
        }
    }

    /**********************************************CONVERTERS*************************************************************************************************************/
    public static RKIErrorCodes IntToRKIErrorCodes(int errorCode) {
        return RKIErrorCodes.getEnumValue(errorCode);
    }
    /**********************************************(END)CONVERTERS********************************************************************************************************/

    /**********************************************PARSERS****************************************************************************************************************/

    public static ResponseMap parseGetRKIErrorCodeResponse(byte[] bytes) {
        ResponseMap reponse = Helpers.NewResponseMap();
        try {
            reponse.SetValue(Parameter.ErrorCode, IntToRKIErrorCodes(Helpers.BytesToInt8(bytes, 0) * 256 +
                    Helpers.BytesToInt8(bytes, 1)));
            reponse.SetResponseCode(ResponseCode.Success);
        } catch (Exception e) {
            reponse.Clear();
            reponse.SetResponseCode(ResponseCode.Error);
        }
        return reponse;
    }

    public static ResponseMap parseReadModuleVersionResponse(byte[] bytes) {
        ResponseMap response = Helpers.NewResponseMap();
        try {
            response.SetResponseString(Parameter.CustomerScriptsVersion, Helpers.TrimWhiteSpaces(Helpers.BytesToString(bytes, 0, 10)));
            response.SetResponseString(Parameter.Level1ModuleVersion, Helpers.TrimWhiteSpaces(Helpers.BytesToString(bytes, 10, 10)));
            response.SetResponseString(Parameter.Level2ModuleVersion, Helpers.TrimWhiteSpaces(Helpers.BytesToString(bytes, 20, 10)));
            response.SetResponseString(Parameter.KernelModuleVersion, Helpers.TrimWhiteSpaces(Helpers.BytesToString(bytes, 30, 10)));
            response.SetResponseString(Parameter.E2EEModuleVersion, Helpers.TrimWhiteSpaces(Helpers.BytesToString(bytes, 40, 10)));
            response.SetResponseString(Parameter.AppleVASModuleVersion, Helpers.TrimWhiteSpaces(Helpers.BytesToString(bytes, 50, 10)));

            response.SetResponseString(Parameter.CustomerScriptsHash, Helpers.TrimWhiteSpaces(Helpers.BytesToString(bytes, 60, 41)));
            response.SetResponseString(Parameter.Level1ModuleHash, Helpers.TrimWhiteSpaces(Helpers.BytesToString(bytes, 101, 41)));
            response.SetResponseString(Parameter.Level2ModuleHash, Helpers.TrimWhiteSpaces(Helpers.BytesToString(bytes, 142, 41)));
            response.SetResponseString(Parameter.KernelModuleHash, Helpers.TrimWhiteSpaces(Helpers.BytesToString(bytes, 183, 41)));
            response.SetResponseString(Parameter.E2EEModuleHash, Helpers.TrimWhiteSpaces(Helpers.BytesToString(bytes, 224, 41)));
            response.SetResponseString(Parameter.AppleVASModuleHash, Helpers.TrimWhiteSpaces(Helpers.BytesToString(bytes, 265, 41)));

            response.SetResponseString(Parameter.USRBuildId, Helpers.TrimWhiteSpaces(Helpers.BytesToString(bytes, 306, 10)));

            response.SetResponseCode(ResponseCode.Success);
        } catch (Exception e) {
            response.Clear();
            response.SetResponseCode(ResponseCode.Error);
        }
        return response;
    }

    public static ResponseMap parseGetSystemCounterResponse(byte[] bytes) {
        ResponseMap response = Helpers.NewResponseMap();
        try {
            response.SetResponseInt32(Parameter.PowerCycles, Helpers.BytesToInt32(bytes, 0));
            response.SetResponseInt32(Parameter.KeyHit, Helpers.BytesToInt32(bytes, 4));
            response.SetResponseInt32(Parameter.MAGStripeSwypes, Helpers.BytesToInt32(bytes, 8));
            response.SetResponseInt32(Parameter.AudioConnectorIn, Helpers.BytesToInt32(bytes, 12));
            response.SetResponseInt32(Parameter.USBConnections, Helpers.BytesToInt32(bytes, 16));
            response.SetResponseInt32(Parameter.MAGSwypeFailures, Helpers.BytesToInt32(bytes, 20));
            response.SetResponseInt32(Parameter.FallbackToDip, Helpers.BytesToInt32(bytes, 24));
            response.SetResponseInt32(Parameter.TotalDipTimes, Helpers.BytesToInt32(bytes, 28));
            response.SetResponseInt32(Parameter.ICPowerOnFailures, Helpers.BytesToInt32(bytes, 32));
            response.SetResponseInt32(Parameter.ICAPDUFailures, Helpers.BytesToInt32(bytes, 36));
            response.SetResponseInt32(Parameter.RFWUPACalls, Helpers.BytesToInt32(bytes, 40));
            response.SetResponseInt32(Parameter.RFActivationFailures, Helpers.BytesToInt32(bytes, 44));
            response.SetResponseInt32(Parameter.RFAPDUFailures, Helpers.BytesToInt32(bytes, 48));
            response.SetResponseInt32(Parameter.TimesCharge, Helpers.BytesToInt32(bytes, 52));
            response.SetResponseInt32(Parameter.BTDisconnections, Helpers.BytesToInt32(bytes, 56));
            response.SetResponseInt32(Parameter.BatteryOut, Helpers.BytesToInt32(bytes, 60));
            response.SetResponseInt32(Parameter.CompleteCharge, Helpers.BytesToInt32(bytes, 64));
            response.SetResponseInt32(Parameter.CommandsProcessed, Helpers.BytesToInt32(bytes, 68));

            response.SetResponseCode(ResponseCode.Success);
        } catch (Exception e) {
            response.Clear();
            response.SetResponseCode(ResponseCode.Error);
        }
        return response;
    }

    public static ResponseMap parseLedControlResponse(byte[] bytes) {
        ResponseMap response = Helpers.NewResponseMap();
        response.SetResponseCode(ResponseCode.Success);
        return response;
    }

    public static ResponseMap parseGetBatteryInfoResponse(byte[] bytes) {
        ResponseMap response = Helpers.NewResponseMap();
        try {
            JSONObject root = Helpers.JsonParseString(Helpers.BytesToString(bytes, 0, Helpers.GetBytesLength(bytes)));
            JSONObject batteryNode = Helpers.JsonGetSubNode(root, "battery_info");

            response.SetResponseString(Parameter.BatteryInfoStatus, Helpers.JsonGetStringNodeOrDefault(batteryNode, "status", "not available"));
            response.SetResponseString(Parameter.BatteryInfoPowerType, Helpers.JsonGetStringNodeOrDefault(batteryNode, "power_type", "not available"));
            response.SetResponseString(Parameter.BatteryInfoCapacity, Helpers.JsonGetStringNodeOrDefault(batteryNode, "capacity", "not available"));
            response.SetResponseString(Parameter.BatteryInfoCapacityLevel, Helpers.JsonGetStringNodeOrDefault(batteryNode, "capacity_level", "not available"));
            response.SetResponseString(Parameter.BatteryInfoCycles, Helpers.JsonGetStringNodeOrDefault(batteryNode, "cycles", "not available"));
            response.SetResponseString(Parameter.BatteryInfoTemperature, Helpers.JsonGetStringNodeOrDefault(batteryNode, "temperature", "not available"));

            response.SetResponseCode(ResponseCode.Success);
        } catch (Exception e) {
            response.Clear();
            response.SetResponseCode(ResponseCode.Error);
        }
        return response;
    }

    public static ResponseMap parseEnableiAPResponse(byte[] bytes) {
        ResponseMap response = Helpers.NewResponseMap();
        response.SetResponseCode(ResponseCode.Success);
        return response;
    }

    /**********************************************(END)PARSERS*************************************************************************************************************/

    /**********************************************HELPERS UTILS************************************************************************************************************/
    public static class Helpers {
        public static ResponseMap NewResponseMap() {
            return new ResponseMap();
        }

        public static String TrimWhiteSpaces(String value) {
            return value.trim();
        }

        public static String BytesToString(byte[] bytes, int offset, int size) {
            try {
                return ByteUtils.byteArray2StringFromIndexWithLength(bytes, offset, size);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

        public static int BytesToInt32(byte[] bytes, int offset) {
            return (bytes[offset] & 0x000000FF) << 24 |
                    (bytes[offset + 1] & 0x000000FF) << 16 |
                    (bytes[offset + 2] & 0x000000FF) << 8 |
                    (bytes[offset + 3] & 0x000000FF);
        }

        public static int BytesToInt16(byte[] bytes, int offset) {
            return (bytes[offset] & 0x000000FF) << 8 |
                    (bytes[offset + 1] & 0x000000FF);
        }

        public static int BytesToInt8(byte[] bytes, int offset) {
            return (bytes[offset] & 0x000000FF);
        }

        public static int GetBytesLength(byte[] bytes) {
            return bytes.length;
        }

        public static JSONObject JsonParseString(String data) throws JSONException {
            return new JSONObject(data);
        }

        public static JSONObject JsonGetSubNode(JSONObject node, String name) throws JSONException {
            return node.getJSONObject(name);
        }

        public static String JsonGetStringNodeOrDefault(JSONObject node, String name, String defaultValue) {
            try {
                return node.get(name).toString();
            } catch (JSONException e) {
                return defaultValue;
            }
        }

        public static String JsonGetStringNode(JSONObject node, String name) throws JSONException {
            return node.get(name).toString();
        }
    }
    /**********************************************(END)HELPERS UTILS***************************************************************************************************************/
}
