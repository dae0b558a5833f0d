/*
 * Keeps a report's script modules in a map keyed by code. createModule both builds and registers a
 * module, so callers fill the returned Module afterwards with its setters and createParam.
 * Iteration follows the order in which codes were first registered.
 */
package com.gallarel.istudio.bean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Script modules used by a report, keyed by module code in insertion order.
 */
public class ModulesBean {
    /**
     * Linked map so iteration returns codes in the order they were first added; replacing a code
     * keeps its original position.
     */
    private Map<String, Module> modules;

    public ModulesBean() {
        modules = new LinkedHashMap<String, Module>();
    }

    public boolean containsKey(String code) {
        return modules.containsKey(code);
    }

    /**
     * Creates and registers a module; an existing module with the same code is replaced.
     */
    public Module createModule(String code) {
        Module module = new Module(code);
        // A replaced module's parameters are not carried over, because the new Module starts with
        // an empty list.
        modules.put(code, module);
        return module;
    }

    /**
     * Returns null when no module has the code.
     */
    public Module get(String code) {
        return modules.get(code);
    }

    /**
     * Iterates over the module codes.
     */
    public Iterator<String> getIterator() {
        // The iterator runs over the live key set: removing through it drops the module, and
        // adding a new code while iterating breaks the iteration.
        return modules.keySet().iterator();
    }

    public int size() {
        return modules.size();
    }

    /**
     * One module with its call parameters.
     */
    public static class Module {
        private String code;
        private String name;
        private String key;
        private String subject;
        private String seq;
        /**
         * Returned as the live list, so parameters appended by createParam or by callers appear in
         * the same order in both.
         */
        private ArrayList<ParamBean> params;

        public Module(String code) {
            this.code = code;
            this.params = new ArrayList<ParamBean>();
        }

        public String getCode() {
            return code;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getSeq() {
            return seq;
        }

        public void setSeq(String seq) {
            this.seq = seq;
        }

        public ArrayList<ParamBean> getParams() {
            return params;
        }

        /**
         * Appends a parameter. The type is numeric text; anything else gives 0.
         */
        public ParamBean createParam(String type, String value) {
            int dataType = 0;
            try {
                // Null text, surrounding spaces or non-digits all raise NumberFormatException
                // here, so "1" gives 1 and " 1", "x" or null give 0.
                dataType = Integer.parseInt(type);
            } catch (NumberFormatException e) {
            }
            ParamBean param = new ParamBean(dataType, value);
            // Parameters keep call order; duplicates are appended, not merged.
            params.add(param);
            return param;
        }

        /**
         * One module parameter; data type 1 is a string.
         */
        public static class ParamBean {
            private int dataType;
            private String value;

            public ParamBean(int dataType, String value) {
                this.dataType = dataType;
                this.value = value;
            }

            public int getDataType() {
                return dataType;
            }

            public String getValue() {
                return value;
            }
        }
    }
}
