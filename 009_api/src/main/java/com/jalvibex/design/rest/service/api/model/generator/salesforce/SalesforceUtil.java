/*
 * Resolves how to reach Salesforce and turns its field metadata into this application's type
 * names. The access token and base URL come from a configured connected-app client or from a token
 * and base URL set directly in the generator settings. Other helpers pick fields out of FieldInfo
 * collections and search Jackson JSON nodes. Type mapping works in two steps: a Salesforce type
 * becomes a data dictionary name such as localDate, and a data dictionary name becomes a data
 * object type name such as LOCAL-DATE. Every member is static, and the only shared state is the
 * fixed set of supported types.
 */
package com.jalvibex.design.rest.service.api.model.generator.salesforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.rest.service.api.model.generator.FieldInfo;
import com.jalvibex.design.rest.service.api.security.token.AuthToken;
import com.jalvibex.design.rest.service.api.security.token.AuthTokenProvider;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.springframework.security.oauth2.core.OAuth2AuthorizationException;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class SalesforceUtil {

	/**
	 * Lists the types that isSupportedSalesforceType accepts. Each entry also needs a case in
	 * salesforceTypeToDataDictionaryType, or that method reaches its default branch and throws
	 * "Unhandled supported type".
	 */
	protected static final Set<String> SUPPORTED_SF_TYPES = new HashSet<>(Arrays.asList(
		"string", "email", "picklist", "textarea", "phone", "url",
		"currency", "percent", "id",
		"boolean",
		"int", "long", "double",
		"datetime", "date", "calculated"
	));

	/**
	 * The pair holds the base URL on the left and the token on the right, the reverse of the
	 * method name. A connected-app client name wins over a token given directly in the settings,
	 * and the method throws when neither is set.
	 */
	public static Pair<String, String> getAccessTokenAndBaseUrl(AuthTokenProvider authTokenProvider, SalesforceGeneratorSettings generatorSettings) {

		if (StringUtils.isNotEmpty(generatorSettings.getConnectedAppClientName())) {
			// A null provider fails the same way as a provider that does not know the client.
			if (authTokenProvider == null || !authTokenProvider.canProvideAuthToken(generatorSettings.getConnectedAppClientName())) {
				throw new FlowableIllegalArgumentException("Cannot authenticate. No client with id '"
					+ generatorSettings.getConnectedAppClientName() + "' is configured in Design");

			} else {

				AuthToken authToken = authTokenProvider.getAuthToken(generatorSettings.getConnectedAppClientName());
				if (authToken != null) {

					String accessToken;
					// getTokenValue can fail with an OAuth2AuthorizationException, which is
					// rethrown as an illegal-state error with the original as its cause.
					try {
						accessToken = authToken.getTokenValue();

					} catch (OAuth2AuthorizationException e) {
						throw new FlowableIllegalStateException("OAuth2 Authentication to Salesforce failed: " + e.getMessage(), e);
					}

					// Only the scheme, host and port of the token's endpoint are kept, so any path
					// on the endpoint is dropped.
					String baseUrl = toBaseUrl(authToken.getEndpointUrl());

					return Pair.of(baseUrl, accessToken);

				} else {
					throw new FlowableIllegalArgumentException("Authentication failed. No auth token returned for client with id '"
						+ generatorSettings.getConnectedAppClientName() + "'");
				}
			}

		} else if (StringUtils.isNotEmpty(generatorSettings.getAccessToken())) {

			String accessToken = generatorSettings.getAccessToken();
			String baseUrl = generatorSettings.getBaseUrl();

			// Only null is rejected here, so an empty base URL is returned as is.
			if (baseUrl == null) {
				throw new FlowableIllegalArgumentException("When using an authToken the baseUrl is required to be set.");
			}
			return Pair.of(baseUrl, accessToken);

		} else {
			throw new FlowableIllegalArgumentException("Cannot authenticate to Salesforce. Either connected app client name or token and baseUrl are required.");
		}
	}

	protected static String toBaseUrl(String url) {
		UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromUriString(url);
		UriComponents uriComponents = uriComponentsBuilder.build();
		return uriComponents.getScheme() + "://" + uriComponents.getHost() + (uriComponents.getPort() != -1 ? ":" + uriComponents.getPort() : "");
	}

	/**
	 * Returns the first match in the collection's iteration order, or null if no field is flagged;
	 * findNameField below works the same way.
	 */
	public static FieldInfo findLookupIdField(Collection<FieldInfo> fieldInfos) {
		for (FieldInfo fieldInfo : fieldInfos) {
			if (fieldInfo.isIdLookupField()) {
				return fieldInfo;
			}
		}
		return null;
	}

	public static FieldInfo findNameField(Collection<FieldInfo> fieldInfos) {
		for (FieldInfo fieldInfo : fieldInfos) {
			if (fieldInfo.isNameField()) {
				return fieldInfo;
			}
		}
		return null;
	}

	/**
	 * name must not be null, because name.equals is called on it. A field whose name is null never
	 * matches.
	 */
	public static FieldInfo findFieldByName(Collection<FieldInfo> fieldInfos, String name) {
		for (FieldInfo fieldInfo : fieldInfos) {
			if (name.equals(fieldInfo.getName())) {
				return fieldInfo;
			}
		}
		return null;
	}

	/**
	 * Only the first character changes: "AccountId" gives "accountId". Null and empty input are
	 * returned unchanged.
	 */
	public static String uncapitalizeFirstLetter(String word) {
		if (word != null && !word.isEmpty()) {
			return Character.toLowerCase(word.charAt(0)) + word.substring(1);
		}
		return word;
	}

	/**
	 * The result depends on the kind of node. An array returns its first element whose attribute
	 * text equals attributeValue. An object returns its own child named attribute, whatever
	 * attributeValue is, which can be null. Null or missing nodes give null, and scalar nodes
	 * throw.
	 */
	public static JsonNode findNodeByAttributeStringValue(JsonNode node, String attribute, String attributeValue) {
		if (node == null || node.isMissingNode() || node.isNull()) {
			return null;

		} else if (node.isArray()) {
			for (JsonNode arrayElement : node) {
				// path never returns null, so an element without the attribute is compared by its
				// default text instead of failing.
				if (arrayElement.path(attribute).asText("").equals(attributeValue)) {
					return arrayElement;
				}
			}
			return null;

		} else if (node.isObject()) {
			return node.get(attribute);

		} else {
			throw new FlowableException("Unsupported node " + node.getNodeType());
		}
	}

	public static boolean isSupportedSalesforceType(String salesforceType) {
		return SUPPORTED_SF_TYPES.contains(salesforceType);
	}

	/**
	 * Null passes through and unsupported types throw. For example, "currency" gives "double",
	 * "datetime" gives "date", "date" gives "localDate" and "int" gives "integer".
	 */
	protected static String salesforceTypeToDataDictionaryType(String type) {
		if (type == null) {
			return null;

		} else if (isSupportedSalesforceType(type)) {
			switch (type) {
				case "string":
				case "email":
				case "picklist":
				case "textarea":
				case "phone":
				case "url":
				case "calculated":
				case "id":
					return "string";

				case "boolean":
					return "boolean";

				case "int":
					return "integer";

				case "long":
					return "long";

				case "currency":
				case "double":
				case "percent":
					return "double";

				case "datetime":
					return "date";

				case "date":
					return "localDate";

				// Reached only when a type in SUPPORTED_SF_TYPES has no case above.
				default:
					throw new FlowableIllegalArgumentException("Unhandled supported type: " + type);
			}

		} else {
			throw new FlowableIllegalArgumentException("Unsupported field with type: " + type);
		}
	}

	/**
	 * "object" and "jsonObject" give "JSON" and "localDate" gives "LOCAL-DATE". Any other name is
	 * upper-cased, so "integer" gives "INTEGER". Locale.ROOT keeps the result the same under every
	 * default locale.
	 */
	protected static String dataDictionaryTypeToDataObjectType(String dataDictionaryType) {
		if (dataDictionaryType == null) {
			return null;
		}
		switch (dataDictionaryType) {
			case "object":
			case "jsonObject":
				return "JSON";

			case "localDate":
				return "LOCAL-DATE";

			default:
				return dataDictionaryType.toUpperCase(Locale.ROOT);
		}
	}
}
