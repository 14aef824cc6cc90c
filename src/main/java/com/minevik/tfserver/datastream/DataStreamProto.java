/*
 * Builds the protobuf descriptors for the datastream message types once, when the class is
 * initialized, from an embedded serialized file descriptor that depends on the Any descriptor. The
 * static block first parses that data into a FileDescriptor through an assigner callback, which
 * stores the result in the descriptor field. It then looks up each message type by position and
 * pairs it with a FieldAccessorTable that names its fields in order. The package-private static
 * fields make each descriptor and accessor table available to code in the same package. The
 * lookups rely on that order: they must run after the file descriptor is set, which is why they
 * come after the build call.
 */
package com.minevik.tfserver.datastream;

import com.google.protobuf.AnyProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

/**
 * Only static members; the private constructor keeps the class from being instantiated.
 */
public final class DataStreamProto {
  private DataStreamProto() {
  }

  /**
   * Leaves the registry unchanged because the body is empty, so any registry passes through
   * untouched, null included.
   */
  public static void registerAllExtensions(
          ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
          ExtensionRegistry registry) {
    // The cast makes overload resolution pick the Lite overload; without it this call would
    // resolve to this same method and recurse until the stack overflows.
    registerAllExtensions(
            (ExtensionRegistryLite) registry);
  }

  /**
   * Descriptor and accessor-table pairs follow, fifteen in all: thirteen top-level message types
   * plus two nested entry types, each assigned exactly once in the static block below.
   */
  static final Descriptors.Descriptor
          internal_static_datastream_Param_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_Param_fieldAccessorTable;
  static final Descriptors.Descriptor
          internal_static_datastream_FloatArray_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_FloatArray_fieldAccessorTable;
  static final Descriptors.Descriptor
          internal_static_datastream_DoubleArray_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_DoubleArray_fieldAccessorTable;
  static final Descriptors.Descriptor
          internal_static_datastream_Int32Array_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_Int32Array_fieldAccessorTable;
  static final Descriptors.Descriptor
          internal_static_datastream_UInt8Array_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_UInt8Array_fieldAccessorTable;
  static final Descriptors.Descriptor
          internal_static_datastream_StringArray_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_StringArray_fieldAccessorTable;
  static final Descriptors.Descriptor
          internal_static_datastream_Int64Array_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_Int64Array_fieldAccessorTable;
  static final Descriptors.Descriptor
          internal_static_datastream_BoolArray_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_BoolArray_fieldAccessorTable;
  static final Descriptors.Descriptor
          internal_static_datastream_DataArray_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_DataArray_fieldAccessorTable;
  static final Descriptors.Descriptor
          internal_static_datastream_Sample_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_Sample_fieldAccessorTable;
  /**
   * Nested under Sample, so its descriptor comes from Sample's nested types rather than from the
   * file's top-level list.
   */
  static final Descriptors.Descriptor
          internal_static_datastream_Sample_InputsEntry_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_Sample_InputsEntry_fieldAccessorTable;
  static final Descriptors.Descriptor
          internal_static_datastream_RequestInfo_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_RequestInfo_fieldAccessorTable;
  static final Descriptors.Descriptor
          internal_static_datastream_Status_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_Status_fieldAccessorTable;
  static final Descriptors.Descriptor
          internal_static_datastream_Response_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_Response_fieldAccessorTable;
  /**
   * Nested under Response and resolved from Response's nested types, like the Sample entry above.
   */
  static final Descriptors.Descriptor
          internal_static_datastream_Response_DataEntry_descriptor;
  static final
  GeneratedMessageV3.FieldAccessorTable
          internal_static_datastream_Response_DataEntry_fieldAccessorTable;

  /**
   * Calling this static method first triggers class initialization, so callers outside the class
   * always get the descriptor set by the assigner. Inside the static block it is non-null only
   * after the build call has run.
   */
  public static Descriptors.FileDescriptor
  getDescriptor() {
    return descriptor;
  }

  /**
   * Not final because it is assigned inside the anonymous assigner callback, and Java does not
   * allow a final static field to be assigned from there.
   */
  private static Descriptors.FileDescriptor
          descriptor;

  static {
    // Serialized file descriptor of datastream.proto
    String[] descriptorData = {
            "\n\020datastream.proto\022\ndatastream\032\031google/" +
                    "protobuf/any.proto\"\026\n\005Param\022\r\n\005trace\030\001 " +
                    "\001(\t\"\032\n\nFloatArray\022\014\n\004data\030\001 \003(\002\"\033\n\013Doub" +
                    "leArray\022\014\n\004data\030\001 \003(\001\"\032\n\nInt32Array\022\014\n\004" +
                    "data\030\001 \003(\005\"\032\n\nUInt8Array\022\014\n\004data\030\001 \001(\014\"" +
                    "\033\n\013StringArray\022\014\n\004data\030\001 \003(\t\"\032\n\nInt64Ar" +
                    "ray\022\014\n\004data\030\001 \003(\003\"\031\n\tBoolArray\022\014\n\004data\030" +
                    "\001 \003(\010\"P\n\tDataArray\022\020\n\010type_num\030\001 \001(\005\022\r\n" +
                    "\005shape\030\002 \003(\r\022\"\n\004data\030\003 \001(\0132\024.google.prot" +
                    "obuf.Any\"\301\001\n\006Sample\022\022\n\nmodel_name\030\001 \001(\t" +
                    "\022\025\n\rmodel_version\030\002 \001(\t\022\026\n\016signature_nam" +
                    "e\030\003 \001(\t\022.\n\006inputs\030\004 \003(\0132\036.datastream.Sa" +
                    "mple.InputsEntry\032D\n\013InputsEntry\022\013\n\003key\030\001" +
                    " \001(\t\022$\n\005value\030\002 \001(\0132\025.datastream.DataArr" +
                    "ay:\0028\001\"S\n\013RequestInfo\022 \n\005param\030\001 \001(\0132\021.d" +
                    "atastream.Param\022\"\n\006sample\030\002 \001(\0132\022.datast" +
                    "ream.Sample\"#\n\006Status\022\014\n\004code\030\001 \001(\021\022\013\n\003d" +
                    "es\030\002 \001(\t\"\240\001\n\010Response\022\"\n\006status\030\001 \001(\0132\022." +
                    "datastream.Status\022,\n\004data\030\002 \003(\0132\036.datast" +
                    "ream.Response.DataEntry\032B\n\tDataEntry\022\013\n\003" +
                    "key\030\001 \001(\t\022$\n\005value\030\002 \001(\0132\025.datastream.Da" +
                    "taArray:\0028\0012\215\001\n\tTfService\022:\n\007Request\022\027.d" +
                    "atastream.RequestInfo\032\024.datastream.Respo" +
                    "nse\"\000\022D\n\rRequestStream\022\027.datastream.Reque" +
                    "stInfo\032\024.datastream.Response\"\000(\0010\001B4\n\037co" +
                    "m.minevik.tfserver.datastreamB\017DataStream" +
                    "ProtoP\001b\006proto3"
    };
    // Callback through which the protobuf runtime hands back the built FileDescriptor. It keeps
    // the root and returns null, which asks for no extra extension registry to be applied.
    Descriptors.FileDescriptor.InternalDescriptorAssigner assigner =
            new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
              public ExtensionRegistry assignDescriptors(
                      Descriptors.FileDescriptor root) {
                descriptor = root;
                return null;
              }
            };
    // Parses the serialized data with the Any file descriptor as its only dependency and invokes
    // the assigner. Every getDescriptor call below depends on this having run first; otherwise
    // they would see null.
    Descriptors.FileDescriptor
            .internalBuildGeneratedFileFrom(descriptorData,
                    new Descriptors.FileDescriptor[]{
                            AnyProto.getDescriptor(),
                    }, assigner);
    // Indices into getMessageTypes follow the order of top-level types in the serialized data, 0
    // through 12. A shifted index would pair a descriptor with the wrong field-name list.
    internal_static_datastream_Param_descriptor =
            getDescriptor().getMessageTypes().get(0);
    // Each names array lists fields in field order, by the camel-case names the runtime uses to
    // find accessor methods by reflection. A wrong count or order breaks reflective access to that
    // message; Param has a single field, Trace.
    internal_static_datastream_Param_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_Param_descriptor,
            new String[]{"Trace",});
    // The array types at indices 1 through 7 each have one field named Data, so their tables
    // differ only in the descriptor passed.
    internal_static_datastream_FloatArray_descriptor =
            getDescriptor().getMessageTypes().get(1);
    internal_static_datastream_FloatArray_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_FloatArray_descriptor,
            new String[]{"Data",});
    internal_static_datastream_DoubleArray_descriptor =
            getDescriptor().getMessageTypes().get(2);
    internal_static_datastream_DoubleArray_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_DoubleArray_descriptor,
            new String[]{"Data",});
    internal_static_datastream_Int32Array_descriptor =
            getDescriptor().getMessageTypes().get(3);
    internal_static_datastream_Int32Array_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_Int32Array_descriptor,
            new String[]{"Data",});
    internal_static_datastream_UInt8Array_descriptor =
            getDescriptor().getMessageTypes().get(4);
    internal_static_datastream_UInt8Array_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_UInt8Array_descriptor,
            new String[]{"Data",});
    internal_static_datastream_StringArray_descriptor =
            getDescriptor().getMessageTypes().get(5);
    internal_static_datastream_StringArray_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_StringArray_descriptor,
            new String[]{"Data",});
    internal_static_datastream_Int64Array_descriptor =
            getDescriptor().getMessageTypes().get(6);
    internal_static_datastream_Int64Array_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_Int64Array_descriptor,
            new String[]{"Data",});
    internal_static_datastream_BoolArray_descriptor =
            getDescriptor().getMessageTypes().get(7);
    internal_static_datastream_BoolArray_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_BoolArray_descriptor,
            new String[]{"Data",});
    internal_static_datastream_DataArray_descriptor =
            getDescriptor().getMessageTypes().get(8);
    // DataArray has three fields, in order TypeNum, Shape and Data, and the array must keep that
    // order.
    internal_static_datastream_DataArray_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_DataArray_descriptor,
            new String[]{"TypeNum", "Shape", "Data",});
    internal_static_datastream_Sample_descriptor =
            getDescriptor().getMessageTypes().get(9);
    // Sample's table lists four fields, the last being the Inputs entries described by the nested
    // type below.
    internal_static_datastream_Sample_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_Sample_descriptor,
            new String[]{"ModelName", "ModelVersion", "SignatureName", "Inputs",});
    // Index 0 within Sample's nested types, not the file's top level, since nested types are not
    // counted in getMessageTypes.
    internal_static_datastream_Sample_InputsEntry_descriptor =
            internal_static_datastream_Sample_descriptor.getNestedTypes().get(0);
    internal_static_datastream_Sample_InputsEntry_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_Sample_InputsEntry_descriptor,
            new String[]{"Key", "Value",});
    // RequestInfo takes index 10 directly after Sample at 9, because InputsEntry, being nested,
    // does not take a top-level slot.
    internal_static_datastream_RequestInfo_descriptor =
            getDescriptor().getMessageTypes().get(10);
    internal_static_datastream_RequestInfo_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_RequestInfo_descriptor,
            new String[]{"Param", "Sample",});
    // Status at index 11 with fields Code and Des, in that order.
    internal_static_datastream_Status_descriptor =
            getDescriptor().getMessageTypes().get(11);
    internal_static_datastream_Status_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_Status_descriptor,
            new String[]{"Code", "Des",});
    // Response takes the last top-level index, 12, so the file holds thirteen top-level types
    // counted from 0.
    internal_static_datastream_Response_descriptor =
            getDescriptor().getMessageTypes().get(12);
    internal_static_datastream_Response_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_Response_descriptor,
            new String[]{"Status", "Data",});
    // As with Sample, the nested entry comes from Response's nested types at index 0, and its
    // fields are Key and Value.
    internal_static_datastream_Response_DataEntry_descriptor =
            internal_static_datastream_Response_descriptor.getNestedTypes().get(0);
    internal_static_datastream_Response_DataEntry_fieldAccessorTable = new
            GeneratedMessageV3.FieldAccessorTable(
            internal_static_datastream_Response_DataEntry_descriptor,
            new String[]{"Key", "Value",});
    // The result is discarded; the call only makes sure AnyProto is initialized by the time this
    // class finishes its own static setup.
    AnyProto.getDescriptor();
  }
}
