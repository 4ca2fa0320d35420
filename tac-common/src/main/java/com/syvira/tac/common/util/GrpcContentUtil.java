/*
 * Describes the gRPC services compiled into a Java package for use as request and response
 * templates. getServiceList scans the package by reflection and takes each class whose name ends
 * in Grpc. It reads that class's ServiceDescriptor for the service and method names, then finds
 * the matching ImplBase class and inspects each matching method's parameter types to pick the
 * request and response message classes. processFields turns a message's protobuf Descriptor into a
 * tree of LineItem entries with JSON-path-like paths rooted at $, recursing through nested
 * messages while a per-thread set of in-progress descriptors stops self-referencing types. toJson
 * prints a message as JSON.
 */
package com.syvira.tac.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.util.JsonFormat;
import com.syvira.tac.common.dto.GrpcFieldDetail;
import com.syvira.tac.common.dto.GrpcMethodDetail;
import com.syvira.tac.common.dto.LineItem;
import com.syvira.tac.common.dto.LineItemMap;
import com.syvira.tac.common.exception.TACException;

import io.grpc.MethodDescriptor;
import io.grpc.ServiceDescriptor;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.reflections.Reflections;
import org.reflections.scanners.Scanner;
import org.reflections.scanners.SubTypesScanner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcContentUtil {

	private static final Logger logger = LoggerFactory.getLogger(GrpcContentUtil.class);

	// Message types currently being described on this thread, so self-referencing types stop.
	private static final ThreadLocal<Set<Descriptors.Descriptor>> DESCRIPTORS_IN_PROGRESS = ThreadLocal
			.withInitial(HashSet::new);

	private GrpcContentUtil() {
	}

	/**
	 * The object must be a protobuf Message or Builder, else the cast throws. Fields with no
	 * presence are printed even when they hold default values, so every scalar field appears.
	 */
	public static String toJson(Object object) throws IOException {
		return JsonFormat.printer().alwaysPrintFieldsWithNoPresence().print((MessageOrBuilder) object);
	}

	/**
	 * Passing false to SubTypesScanner keeps classes that extend Object directly, so asking for
	 * subtypes of Object returns every class scanned under the package prefix.
	 */
	public static Set<Class> findAllClassesUsingReflectionsLibrary(String packageName) {
		Reflections reflections = new Reflections(packageName, new Scanner[] { new SubTypesScanner(false) });
		return reflections.getSubTypesOf(Object.class).stream().collect(Collectors.toSet());
	}

	/**
	 * With several Grpc classes, each one overwrites the service name, method names and method
	 * details set by earlier ones; with none, only the package name is set.
	 */
	public static GrpcFieldDetail getServiceList(String javaPackageValue) {
		GrpcFieldDetail grpcDetails = new GrpcFieldDetail();
		grpcDetails.setPackageName(javaPackageValue);

		// Scan the package for its classes
		Set<Class> classList = GrpcContentUtil.findAllClassesUsingReflectionsLibrary(javaPackageValue);
		// Get all Grpc assciated classes
		List<Class> grpcClasses = classList.stream().filter(c -> c.getName().endsWith("Grpc"))
				.collect(Collectors.toList());
		if(grpcClasses.isEmpty()) {
			return grpcDetails;
		}
		for (Class grpcClass : grpcClasses) {

			processNestedClasses(grpcClass);
			// Retrieve the service descriptor
			ServiceDescriptor serviceDescriptor = getServiceDescriptor(grpcClass);
			if (serviceDescriptor == null) {
				return grpcDetails;
			}
			grpcDetails.setServiceName(serviceDescriptor.getName());
			// Get the methods associated with the service
			List<String> methodNameList = serviceDescriptor.getMethods().stream().map(MethodDescriptor::getBareMethodName)
					.collect(Collectors.toList());
			grpcDetails.setMethodNames(methodNameList);
			// Find the inner class for further processing
			String simpleServiceName = serviceDescriptor.getName().substring(serviceDescriptor.getName().lastIndexOf('.') + 1);
			Class<?> innerClass = findInnerClass(classList, simpleServiceName + "ImplBase");
			if (innerClass != null) {
				// Generate gRPC method details for the inner class
				List<GrpcMethodDetail> grpcMethodDetailsList = generateGrpcMethodDetails(classList, innerClass,
						methodNameList);
				grpcDetails.setMethodDetails(grpcMethodDetailsList);
			}
		}
		return grpcDetails;
	}

	/**
	 * Only nested types that implement protobuf Message are passed to processFields; every nested
	 * type is printed to stdout.
	 */
	private static void processNestedClasses(Class<?> grpcClass) {
		for (Class<?> nestedClass : grpcClass.getDeclaredClasses()) {
			System.out.println("Nested Class: " + nestedClass.getName());
			if (Message.class.isAssignableFrom(nestedClass)) {
				processFields((Class<? extends Message>) nestedClass);
			}
		}
	}

	/**
	 * getDescriptor is static, so it is invoked with a null receiver. Any failure is printed, and
	 * the fields gathered so far are returned. The finally block clears this thread's in-progress
	 * set, so each top-level call starts empty.
	 */
	private static List<LineItem> processFields(Class<? extends Message> messageClass) {
		List<LineItem> lineItemList = new ArrayList<>();
		try {
			Method getDescriptorMethod = messageClass.getMethod("getDescriptor");
			Descriptors.Descriptor descriptor = (Descriptors.Descriptor) getDescriptorMethod.invoke(null);
			processNestedFields(descriptor, "$", lineItemList, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DESCRIPTORS_IN_PROGRESS.remove();
		}
		return lineItemList;
	}

	/**
	 * path is the item's own position and parentPath the enclosing message path, null at the top.
	 * Called with $ on a message whose field address is a message holding city, this yields
	 * $.address with a nested map holding $.address.city, whose parent path is $.address. Repeated
	 * fields are described by one sample element at index 0.
	 */
	private static void processNestedFields(Descriptors.Descriptor descriptor, String path, List<LineItem> lineItemList,
			String parentPath) {
		// add returns false when this type is already being expanded higher up, so a message that
		// contains itself is expanded once and its inner occurrence gets an empty list.
		if (!DESCRIPTORS_IN_PROGRESS.get().add(descriptor)) {
			return;
		}
		for (Descriptors.FieldDescriptor field : descriptor.getFields()) {
			String fieldName = field.getJsonName();
			// The Java type name lower-cased, e.g. int, string, message or enum.
			String fieldType = field.getJavaType().toString().toLowerCase();

			LineItem lineItem = new LineItem();
			lineItem.setName(fieldName);
			lineItem.setType(fieldType);
			lineItem.setPath(path + "." + fieldName);
			lineItem.setParentPath(parentPath);
			
			if (field.isRepeated()) {
                // Repeated messages recurse with [0] appended to both the path and the parent
                // path; only this branch sets the repeated flag.
                if (field.getType() == Descriptors.FieldDescriptor.Type.MESSAGE) {
                	List<LineItem> newLineItemList = new ArrayList<>();
                	LineItemMap lineItemMap = new LineItemMap();
                    processNestedFields(field.getMessageType(), path + "." + fieldName + "[" + 0 + "]",
                    		newLineItemList, path + "." + fieldName + "[" + 0 + "]" );
                    lineItemMap.setLineItems(newLineItemList);
                    lineItem.setLineItemMap(lineItemMap);
                    lineItem.setRepeated(field.isRepeated());
                } else {
                	// Repeated scalars become type array, with arrayType holding the element type
                	// and one placeholder entry named value1 at a path such as $.tags[0].
                	List<LineItemMap> exampleString = new ArrayList<>();
                	LineItemMap subLineItemMap = new LineItemMap();
                	subLineItemMap.setName("value1");
                	subLineItemMap.setPath(path + "." + fieldName + "[" + 0 + "]");
                	lineItem.setArrayType(fieldType);
                	lineItem.setType("array");
                	exampleString.add(subLineItemMap);
                	lineItem.setLineItemList(exampleString);
                }
            } else if (field.getType() == Descriptors.FieldDescriptor.Type.MESSAGE) {
            	LineItemMap lineItemMap = new LineItemMap();
            	List<LineItem> newLineItemList = new ArrayList<>();
                processNestedFields(field.getMessageType(), path + "." + fieldName, newLineItemList, path + "." + fieldName);
                lineItemMap.setLineItems(newLineItemList);
                lineItemMap.setPath(path + "." + fieldName);
                lineItem.setLineItemMap(lineItemMap);
                
            } else {
            	// Only singular non-message fields are marked as parameters; enums carry their
            	// value names as choices instead of an example.
            	if (field.getType() == Descriptors.FieldDescriptor.Type.ENUM) {
            		lineItem.setEnumVariables(field.getEnumType().getValues().stream().map(Descriptors.EnumValueDescriptor::getName).collect(Collectors.toList()));
                } else {
                	Object defaultValue = field.getDefaultValue();
                	lineItem.setExample(defaultValue); 
                }
            	lineItem.setParameterInd(true);
            }
			lineItemList.add(lineItem);
		}
		// Removing the type again lets it be expanded in sibling branches, so only ancestors on
		// the current path block recursion.
		DESCRIPTORS_IN_PROGRESS.get().remove(descriptor);
	}

	/**
	 * The static getServiceDescriptor is invoked with the class as an ignored receiver. A missing
	 * method or a failed call gives null, which makes getServiceList return at once.
	 */
	private static ServiceDescriptor getServiceDescriptor(Class grpcClass) {
		return Arrays.stream(grpcClass.getMethods())
				.filter(method -> method.getName().equals("getServiceDescriptor") && method.getParameterCount() == 0)
				.findFirst().map(method -> {
					try {
						return (ServiceDescriptor) method.invoke(grpcClass);
					} catch (Exception e) {
						logger.info("Error occured while getting service descriptor\n:{}", e);
						return null;
					}
				}).orElse(null);
	}

	/**
	 * Classes are matched by name suffix, which also covers nested binary names such as
	 * GreeterGrpc$GreeterImplBase. If several match, which one is found first depends on the set's
	 * iteration order.
	 */
	private static Class<?> findInnerClass(Set<Class> classList, String implBaseName) {
		return classList.stream().filter(c -> c.getName().endsWith(implBaseName)).findFirst().orElse(null);
	}

	/**
	 * Method names are matched case-insensitively against the service's bare method names. For a
	 * method (HelloRequest, StreamObserver<HelloReply>), the first parameter is a plain class and
	 * becomes the request, while the second is parameterized and its type argument HelloReply
	 * becomes the response. A type is used only if it was found in the scanned package, and any
	 * failure aborts the whole list as a TACException.
	 */
	private static List<GrpcMethodDetail> generateGrpcMethodDetails(Set<Class> classList, Class<?> innerClass,
			List<String> methodNameList) {
		List<GrpcMethodDetail> grpcMethodDetailsList = new ArrayList<>();
		// Iterate over methods of the inner class
		for (Method method : innerClass.getMethods()) {
			// Check if the method is in the list of methods associated with the service
			boolean isMethodPresent = methodNameList.stream()
					.anyMatch(classMethod -> method.getName().equalsIgnoreCase(classMethod));
			if (isMethodPresent) {
				GrpcMethodDetail grpcMethodDetails = new GrpcMethodDetail();
				grpcMethodDetails.setMethodName(method.getName());
				boolean isFirstParameter = true;
				try {
					// Iterate over parameters of the method
					for (Parameter parameter : method.getParameters()) {
						Type type = parameter.getParameterizedType();
						Class<?> requestClass = null;

						if (type instanceof ParameterizedType) {
							ParameterizedType parameterizedType = (ParameterizedType) type;
							Type[] typeArguments = parameterizedType.getActualTypeArguments();

							// Find the matching class in the arguments
							for (Type typeArg : typeArguments) {
								// The first type argument that is a scanned class wins.
								if (typeArg instanceof Class && classList.stream().anyMatch(s -> s.equals(typeArg))) {
									requestClass = (Class) typeArg;
									break;
								}
							}
						} else if (type instanceof Class && classList.stream().anyMatch(s -> s.equals(type))) {
							requestClass = (Class) type;
						}
						// Set request and response objects based on the order of parameters
						if (isFirstParameter) {
							// Only the first parameter yields the request; every later parameter
							// with a scanned type overwrites the response.
							if (requestClass != null) {
								grpcMethodDetails.setRequestObjects(
										processFields((Class<? extends Message>) requestClass));
							}
							isFirstParameter = false;
						} else {
							if (requestClass != null) {
								grpcMethodDetails
										.setResponseObjects(processFields((Class<? extends Message>) requestClass));
							}
						}
					}
				} catch (Exception e) {
					throw new TACException(e);
				}

				// Add the gRPC method details to the list
				grpcMethodDetailsList.add(grpcMethodDetails);
			}
		}
		return grpcMethodDetailsList;
	}

	private static Object getDefaultInstance(Class<?> requestClass) throws Exception {
		// Iterate over methods to find getDefaultInstance
		for (Method requestClassMethod : requestClass.getMethods()) {
			if (requestClassMethod.getName().equals("getDefaultInstance")) {
				return requestClassMethod.invoke(requestClassMethod);
			}
		}
		return null;
	}

	private static List<LineItem> prepareJsonToLineItem(String jsonString)
			throws JsonMappingException, JsonProcessingException {
		JsonNode jsonNode = new ObjectMapper().readTree(jsonString);
		List<LineItem> lineItems = new ArrayList<>();
		prepareLineItemWithJson(jsonNode, "$", lineItems, null, null);
		return lineItems;
	}

	private static void prepareLineItemWithJson(JsonNode jsonNode, String path, List<LineItem> lineItems,
			LineItem parentLineItem, LineItemMap lineMap) {

		if (jsonNode.isObject()) {
			Iterator<Map.Entry<String, JsonNode>> json = jsonNode.fields();
			while (json.hasNext()) {
				Map.Entry<String, JsonNode> node = json.next();
				JsonNode value = node.getValue();
				String key = node.getKey();
				LineItem lineItem = new LineItem();
				if (value.isValueNode()) {
					addLineItems(key, value.textValue(), path + "." + key, lineItem);
					lineItems.add(lineItem);
				} else if (value.isContainerNode()) {
					addLineItems(key, value.textValue(), path + "." + key, lineItem);
					LineItemMap newLineMap = new LineItemMap();
					newLineMap.setLineItems(new ArrayList<>());
					List<LineItem> mapLineItems = newLineMap.getLineItems();
					if (value.isArray()) {
						prepareLineItemWithJson(value, path + "." + key, mapLineItems, lineItem, newLineMap);
					} else {
						prepareLineItemWithJson(value, path + "." + key, mapLineItems, lineItem, newLineMap);
					}
					newLineMap.setLineItems(mapLineItems);
					lineItem.setLineItemMap(newLineMap);
					lineItems.add(lineItem);
				}
			}
		} else if (jsonNode.isArray()) {
			for (int i = 0; i < jsonNode.size(); i++) {
				LineItem newLineItem = new LineItem();
				prepareLineItemWithJson(jsonNode.get(i), path + "[" + i + "]", lineItems, newLineItem, lineMap);
			}
		} else if (jsonNode.isValueNode()) {
			LineItem newLineItem = new LineItem();
			GrpcContentUtil.addLineItems(null, jsonNode.asText(), path, newLineItem);
			lineItems.add(newLineItem);
		}
	}

	/**
	 * Stores value as the attrName, not as an example, alongside the name and path.
	 */
	public static void addLineItems(String key, String value, String path, LineItem lineItem) {
		lineItem.setName(key);
		lineItem.setAttrName(value);
		lineItem.setPath(path);
	}
}
