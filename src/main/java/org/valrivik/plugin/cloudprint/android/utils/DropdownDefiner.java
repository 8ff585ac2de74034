/*
 * Base for the dropdown definers. It derives the option type from the subclass's generic
 * superclass and renders each option as that type's simple name, a dot and the option. Those
 * strings are used both to match enabled configs and to find the default. The detector's take
 * records the default while filtering, and apply then turns it into an index through the
 * subclass's setSelectedIndex, so take must run before apply.
 */
package org.valrivik.plugin.cloudprint.android.utils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class DropdownDefiner<T> {

    // Resolves the type argument given by the concrete subclass
    @SuppressWarnings("unchecked")
    protected Class<?> getType() {
        // Requires the class to extend DropdownDefiner directly with a concrete type argument;
        // otherwise the cast to ParameterizedType fails.
        return (Class<?>) ((ParameterizedType) getClass()
            .getGenericSuperclass())
            .getActualTypeArguments()[0];
    }

    protected String toString(T option) {
        return getType().getSimpleName() + '.' + option;
    }

    protected DefaultValueDetector<T> getDefaultValueDetector(
        Set<String> enabledConfigs,
        Map<String, String> map) {
        String simpleName = getType().getSimpleName();
        // A missing map entry yields text ending in ".null", which matches a null option.
        String defaultValue = simpleName + '.' + map.get(simpleName);
        return new DefaultValueDetector<T>() {

            private T selection;

            // Keeps the enabled options and remembers the one matching the default value
            @Override
            public List<T> take(T... items) {
                return Stream.of(items)
                    .filter(selection -> {
                        String optionText = DropdownDefiner.this.toString(selection);
                        if (defaultValue.equals(optionText)) {
                            this.selection = selection;
                        }
                        return enabledConfigs.contains(optionText);
                    })
                    .collect(Collectors.toList());
            }

            @Override
            public ConfigChangeAction apply(List<T> list) {
                // If the recorded default was filtered out, or none was recorded, indexOf gives
                // -1, which max turns into index 0.
                return DropdownDefiner.this.setSelectedIndex(Math.max(0, list.indexOf(selection)));
            }
        };
    }

    public abstract List<String> getOptions();

    public abstract String getSelectedOption();

    public abstract ConfigChangeAction setSelectedIndex(int selection);

    public abstract List<ConfigParamDataModel> getChildren();
}
