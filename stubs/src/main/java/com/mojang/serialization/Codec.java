// Stand-in for DataFixerUpper's Codec: encodes a value to, and parses it from, a DynamicOps form.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface Codec<A> {
    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input);

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    Codec<String> STRING = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, String input) {
            return DataResult.success(ops.createString(input));
        }

        public <T> DataResult<String> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }
    };

    Codec<Integer> INT = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer input) {
            return DataResult.success(ops.createInt(input));
        }

        public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }
    };

    Codec<Long> LONG = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Long input) {
            return DataResult.success(ops.createLong(input));
        }

        public <T> DataResult<Long> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }
    };

    Codec<Float> FLOAT = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Float input) {
            return DataResult.success(ops.createFloat(input));
        }

        public <T> DataResult<Float> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }
    };

    Codec<Double> DOUBLE = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Double input) {
            return DataResult.success(ops.createDouble(input));
        }

        public <T> DataResult<Double> parse(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }
    };

    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> input) {
                List<T> encoded = new ArrayList<>();
                for (A value : input) {
                    DataResult<T> result = element.encodeStart(ops, value);
                    if (result.isError()) {
                        return DataResult.error(() -> result.errorMessage().orElseThrow());
                    }
                    encoded.add(result.getOrThrow());
                }
                return DataResult.success(ops.createList(encoded.stream()));
            }

            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                return ops.getStream(input).flatMap(stream -> {
                    List<A> values = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    stream.forEach(item -> element.parse(ops, item).resultOrPartial(errors::add).ifPresent(values::add));
                    return errors.isEmpty() ? DataResult.success(values) : DataResult.error(() -> String.join("; ", errors), values);
                });
            }
        };
    }

    default MapCodec<A> fieldOf(String name) {
        return field(name, null, false);
    }

    /** A missing key gives the default; a value that is present must parse. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return field(name, defaultValue, true);
    }

    private MapCodec<A> field(String name, A defaultValue, boolean optional) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> input) {
                T value = input.get(name);
                if (value == null) {
                    return optional ? DataResult.success(defaultValue) : DataResult.error(() -> "No key " + name + " in " + input.keySet());
                }
                DataResult<A> result = codec.parse(ops, value);
                return result.isSuccess() ? result : DataResult.error(() -> name + ": " + result.errorMessage().orElseThrow());
            }

            public <T> DataResult<Map<String, T>> encode(A input, DynamicOps<T> ops, Map<String, T> prefix) {
                // Only a null value is left out of the map in this stub. DataFixerUpper's
                // optionalFieldOf with a default also leaves out a value equal to that default, so
                // here a value equal to the default is still written.
                if (optional && input == null) {
                    return DataResult.success(prefix);
                }
                return codec.encodeStart(ops, input).map(encoded -> {
                    prefix.put(name, encoded);
                    return prefix;
                });
            }
        };
    }
}
