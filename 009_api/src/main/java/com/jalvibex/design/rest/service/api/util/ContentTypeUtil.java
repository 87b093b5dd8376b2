package com.jalvibex.design.rest.service.api.util;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.springframework.web.multipart.MultipartFile;

public class ContentTypeUtil {

    public static void validateAllowedFileUploadSuffixes(String filename, String allowedFileUploadSuffix) {
        // A null suffix becomes the list [null], which no real suffix matches, so every file is
        // rejected.
        validateAllowedFileUploadSuffixes(filename, Arrays.asList(allowedFileUploadSuffix));
    }

    /**
     * Validates the provided uploaded file name against a set of allowed file suffixes
     *
     * @param filename
     *            the name of the uploaded file; not null
     * @param allowedFileUploadSuffixes
     *            the allowed file suffixes
     */
    public static void validateAllowedFileUploadSuffixes(String filename, Collection<String> allowedFileUploadSuffixes) {
        // A null or empty allowed set turns the check off.
        if (allowedFileUploadSuffixes != null && !allowedFileUploadSuffixes.isEmpty()) {
            String suffix = "";
            // The suffix is the text after the last dot and is compared case-sensitively:
            // "a.tar.gz" gives "gz", while "a." and "a" give "", so allowing "" admits files
            // without a suffix.
            if (filename.contains(".")) {
                int fileSuffixIndex = filename.lastIndexOf(".");
                if (filename.length() > fileSuffixIndex + 1) {
                    suffix = filename.substring(fileSuffixIndex + 1);
                }
            }

            if (!allowedFileUploadSuffixes.contains(suffix)) {
                throw new FlowableIllegalArgumentException("File suffix is not allowed " + suffix);
            }
        }
    }

    public static void validateAllowedFileUploadContentType(String filename, MultipartFile file, String allowedFileUploadMediaType, ContentMediaTypeResolver contentMediaTypeResolver) {
        // A null media type becomes the list [null], so the check still runs and rejects every
        // type.
        validateAllowedFileUploadContentType(filename, file, Arrays.asList(allowedFileUploadMediaType), contentMediaTypeResolver);
    }

    /**
     * Validates the provided uploaded file name against a set of allowed media types
     *
     * @param filename
     *            the name of the uploaded file; not null
     * @param file
     *            the content to detect the media type on; not null
     * @param allowedFileUploadMediaTypes
     *            the allowed file media types
     * @throws FlowableException
     *             in case of an processing errors; not null
     */
    public static void validateAllowedFileUploadContentType(String filename, MultipartFile file, Collection<String> allowedFileUploadMediaTypes, ContentMediaTypeResolver contentMediaTypeResolver) {
        String fileMediaTypeValue = null;
        try (InputStream fileInputStream = file.getInputStream();
                BufferedInputStream bufferedFileInputStream = new BufferedInputStream(fileInputStream)) {
            ContentMediaType fileMediaType = contentMediaTypeResolver.determineMediaType(filename, bufferedFileInputStream);

            if (fileMediaType != null) {
                // The whole lowercased type string is compared, so allowed values must be
                // lowercase and include any parameters the string carries.
                fileMediaTypeValue = fileMediaType.toString().toLowerCase();
            }
            
            // With a null allowed collection, detection still runs and its failures still throw,
            // but any detected type passes.
            if (allowedFileUploadMediaTypes != null) {
                if (fileMediaType == null || StringUtils.isEmpty(fileMediaType.getSubtype())) {
                    throw new FlowableException("could not detect media type");
                }
                if (!allowedFileUploadMediaTypes.contains(fileMediaTypeValue)) {
                    throw new FlowableIllegalArgumentException("File media type is not allowed " + fileMediaTypeValue);
                }
            }

        } catch (FlowableException e) {
            // Rethrown as-is so the messages above and resolver failures keep their type; other
            // errors, such as reading the upload, become an illegal-argument error.
            throw e;
        } catch (Exception e) {
            throw new FlowableIllegalArgumentException("Media type could not be determined for " + filename, e);
        }
    }
    
    public static String getFilehame(MultipartFile file) {
        // Fallback name used in messages when the upload carries no original name.
        return file.getOriginalFilename() != null ? file.getOriginalFilename() : "Nameless file";
    }
}
