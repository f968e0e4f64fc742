#!/usr/bin/env python3
"""Generates the view binding classes (com.fenlatro.simul.databinding.XxxBinding) that the code uses,
as the Android build does: one class per layout whose binding the sources name (and the layouts those
include), a field per view with an id (camel-cased; an <include> with an id gives the included layout's
binding), inflate(), bind() and getRoot().
Usage: viewbinding.py <res/layout dir> <source dir> <output dir>
"""
import os
import re
import sys
import xml.etree.ElementTree as ET

ANDROID = "{http://schemas.android.com/apk/res/android}"
PACKAGE = "com.fenlatro.simul.databinding"
VIEW_PACKAGE = {"View", "ViewStub", "ViewGroup", "SurfaceView", "TextureView"}


def camel(name, upper):
    parts = [p for p in re.split(r"[_.]", name) if p]
    text = "".join(p[:1].upper() + p[1:] for p in parts)
    return text if upper else text[:1].lower() + text[1:]


def binding_name(layout):
    return camel(layout, True) + "Binding"


def view_class(tag):
    if "." in tag:
        return tag
    if tag in VIEW_PACKAGE:
        return "android.view." + tag
    if tag == "WebView":
        return "android.webkit.WebView"
    return "android.widget." + tag


def fields(root):
    """(field name, type, id name, included layout or None) for each view with an id, in order."""
    out, seen = [], set()
    for el in root.iter():
        ident = el.get(ANDROID + "id", "")
        m = re.match(r"@\+?id/(\w+)$", ident)
        if not m or el.tag in ("fragment", "requestFocus") or m.group(1) in seen:
            continue
        seen.add(m.group(1))
        if el.tag == "include":
            included = el.get("layout", "").split("/")[-1]
            out.append((camel(m.group(1), False), binding_name(included), m.group(1), included))
        else:
            out.append((camel(m.group(1), False), view_class(el.tag), m.group(1), None))
    return out


def generate(layout, root, out_dir):
    name = binding_name(layout)
    root_type = "android.view.View" if root.tag in ("merge", "include") else view_class(root.tag)
    fs = fields(root)
    lines = ["// Generated from res/layout/%s.xml by scripts/viewbinding.py." % layout,
             "package %s;" % PACKAGE, "",
             "import android.view.LayoutInflater;", "import android.view.View;",
             "import android.view.ViewGroup;", "import com.fenlatro.simul.R;", "",
             "public final class %s {" % name,
             "    private final %s rootView;" % root_type]
    lines += ["    public final %s %s;" % (t, f) for f, t, _, _ in fs]
    lines += ["", "    private %s(%s rootView) {" % (name, root_type), "        this.rootView = rootView;"]
    for f, t, ident, included in fs:
        if included:
            lines.append("        %s = %s.bind(rootView.findViewById(R.id.%s));" % (f, t, ident))
        elif root.get(ANDROID + "id", "").endswith("/" + ident):
            # the root keeps this id only where no <include> gives it another
            lines.append("        %s = rootView;" % f)
        else:
            lines.append("        %s = rootView.findViewById(R.id.%s);" % (f, ident))
    lines += ["    }", "",
              "    public %s getRoot() {" % root_type, "        return rootView;", "    }", "",
              "    public static %s inflate(LayoutInflater inflater) {" % name,
              "        return inflate(inflater, null, false);", "    }", "",
              "    public static %s inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {" % name,
              "        View root = inflater.inflate(R.layout.%s, parent, false);" % layout,
              "        if (attachToParent) {", "            parent.addView(root);", "        }",
              "        return bind(root);", "    }", "",
              "    public static %s bind(View rootView) {" % name,
              "        return new %s((%s) rootView);" % (name, root_type), "    }", "}", ""]
    with open(os.path.join(out_dir, name + ".java"), "w", encoding="utf-8") as f:
        f.write("\n".join(lines))
    return [inc for _, _, _, inc in fs if inc]


def main(layout_dir, source_dir, out_dir):
    used = set()
    for top, _, files in os.walk(source_dir):
        for fn in files:
            if fn.endswith((".kt", ".java")):
                with open(os.path.join(top, fn), encoding="utf-8", errors="replace") as f:
                    used.update(re.findall(r"\b(\w+Binding)\b", f.read()))
    layouts = {binding_name(fn[:-4]): fn[:-4] for fn in os.listdir(layout_dir) if fn.endswith(".xml")}
    todo = [layouts[b] for b in sorted(used) if b in layouts]
    out_dir = os.path.join(out_dir, *PACKAGE.split("."))
    os.makedirs(out_dir, exist_ok=True)
    done = set()
    while todo:
        layout = todo.pop()
        if layout in done:
            continue
        done.add(layout)
        root = ET.parse(os.path.join(layout_dir, layout + ".xml")).getroot()
        todo += generate(layout, root, out_dir)


if __name__ == "__main__":
    main(*sys.argv[1:4])
